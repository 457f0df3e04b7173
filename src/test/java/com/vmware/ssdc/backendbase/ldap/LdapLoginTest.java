/*
 * Logs LDAP users into organizations set up against an in-memory directory from LdapTestServer,
 * through the test program's securityManager. The directory starts once for the class and shuts
 * down after it; each test makes its own organization with a fresh name prefix, so tests don't
 * share users. A user comes into an organization only through a group that has been imported, and
 * a later login copies changed directory attributes into the stored user.
 */
package com.vmware.ssdc.backendbase.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.vmware.ssdc.backendbase.COrganization;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.services.ObjectConfigService;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Logging in as an LDAP user.
 */
public class LdapLoginTest {

   private static InMemoryDirectoryServer server;
   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      server = LdapTestServer.start();
   }

   @AfterClass
   public static void stop() {
      server.shutDown(true);
   }

   private static void login(BaseObjectId orgId, String name, String password) {
      // Fails the test if login returns null; a refused login throws instead and passes straight
      // up to the test.
      assertNotNull(securityManager.login(orgId, name, password, "127.0.0.1", null, Locale.US));
   }

   /** The stored email, read in a conversation of its own as a new request would. */
   private static String email(final BaseObjectId orgId, final String name) {
      // Read in a conversation of its own, not the test thread's, so the value comes from a fresh
      // lookup after the login.
      return ConversationFactory.executeIsolated(new RunnableContext<String>() {
         @Override
         public String run() {
            return securityManager.findUser(orgId, name).getEmail();
         }
      });
   }

   @Test
   public void firstLoginImportsLaterLoginsResync() throws Exception {
      BaseObjectId orgId = LdapTestServer.createLdapOrg("ldaplogin-", server);
      try {
         // alice is in the directory, but no group of hers is imported yet, so the login is
         // refused and no user record is made.
         securityManager.login(orgId, "alice", "alice-pw", "127.0.0.1", null, Locale.US);
         fail("a user of no imported group logged in");
      } catch (LMException expected) {
      }
      assertNull(securityManager.findUser(orgId, "alice"));

      // The exact search for devs returns that group first, and the group is given a role before
      // it is imported.
      GroupSpec devs = securityManager.searchGroups(orgId, "devs", false).get(0);
      devs.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importGroup(devs);
      login(orgId, "alice", "alice-pw");
      assertEquals("alice@example.com", email(orgId, "alice"));

      // Changes alice's mail in the directory between logins; the second login must copy it into
      // the stored user.
      server.modify("cn=Alice Archer,ou=users," + LdapTestServer.BASE,
            new Modification(ModificationType.REPLACE, "mail", "alice.archer@example.com"));
      login(orgId, "alice", "alice-pw");
      assertEquals("alice.archer@example.com", email(orgId, "alice"));
   }

   @Test
   public void aPasswordCheckLeavesNoConnectionOpen() throws Exception {
      // Uses the provider directly, with the same spec the test organizations use.
      LdapProviderImpl ldap = new LdapProviderImpl(LdapTestServer.spec(server));
      ldap.connect();
      // The connections open before authenticate; any new one left afterwards would show up in the
      // difference below.
      Set<String> open = LdapTestServer.openConnections();
      assertTrue(ldap.authenticate("bob", "bob-pw".toCharArray()));
      Set<String> left = LdapTestServer.openConnections();
      left.removeAll(open);
      assertEquals(Collections.emptySet(), left);
      ldap.disconnect();
   }

   @Test
   public void wrongPasswordCountsBadLogins() throws Exception {
      BaseObjectId orgId = LdapTestServer.createLdapOrg("ldaplock-", server);
      ObjectConfigService config = ObjectConfigService.getInstance();
      // Lockout on, after 2 bad logins, for this organization only.
      config.setConfig(orgId, COrganization.class, ISecurityManager.ORG_ACCOUNT_LOCKOUT_ENABLED, true);
      config.setConfig(orgId, COrganization.class, ISecurityManager.ORG_INVALID_LOGINS_BEFORE_LOCKOUT, 2);
      GroupSpec devs = securityManager.searchGroups(orgId, "devs", false).get(0);
      devs.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importGroup(devs);
      login(orgId, "bob", "bob-pw");

      try {
         securityManager.login(orgId, "bob", "wrong", "127.0.0.1", null, Locale.US);
         fail("a wrong password logged in");
      } catch (LMException expected) {
      }
      // One wrong password counts one bad login.
      assertEquals(1, HibernateOrganizationMemberDao.getInstance().getOrganizationUser(orgId, "bob").getBadLogins());
      try {
         securityManager.login(orgId, "bob", "wrong", "127.0.0.1", null, Locale.US);
         fail("a wrong password logged in");
      } catch (LMException expected) {
      }
      // After the second wrong password, even the right one is refused, because the account is now
      // locked.
      try {
         securityManager.login(orgId, "bob", "bob-pw", "127.0.0.1", null, Locale.US);
         fail("a locked user logged in");
      } catch (LMException expected) {
      }
      assertTrue(securityManager.findOrgUser(orgId, "bob").getIsLocked());
   }
}
