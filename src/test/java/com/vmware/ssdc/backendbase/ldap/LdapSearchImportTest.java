/*
 * Searches and imports LDAP users and groups through securityManager, against the in-memory
 * directory from LdapTestServer, whose three users and two groups the counts here rely on.
 * searchUsers and searchGroups take a name and a flag: false asks for an exact match and refuses
 * an empty name, while true matches partial names and takes an empty name as everything. Each test
 * creates its own organization under a unique prefix. Imports are then refused for a duplicate,
 * for a user found in another organization's source and for a group without a role.
 */
package com.vmware.ssdc.backendbase.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.usermanagement.MemberSourceSearchException;
import com.vmware.ssdc.backendbase.usermanagement.OrgMemberImportException;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Searching an organization's LDAP for users and groups, and importing them.
 */
public class LdapSearchImportTest {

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

   @Test
   public void searchUsersAndGroups() throws Exception {
      BaseObjectId orgId = LdapTestServer.createLdapOrg("ldapsearch-", server);
      List<UserSpec> exact = securityManager.searchUsers(orgId, "alice", false);
      assertEquals(1, exact.size());
      UserSpec alice = exact.get(0);
      assertEquals("alice", alice.getName());
      assertEquals("alice@example.com", alice.getEmail());
      assertEquals("Alice Archer", alice.getFullname());
      assertTrue(alice.isExternal());
      // An external user keeps a name in the source; its form is up to the LDAP provider.
      assertNotNull(alice.getNameInSource());
      assertEquals(orgId, BaseObjectId.from(alice.getOrgEntityRef()));

      // An empty partial search lists every user in the directory, three here.
      assertEquals(3, securityManager.searchUsers(orgId, "", true).size());
      // "ali" names no user exactly, so only the partial search finds one.
      assertEquals(0, securityManager.searchUsers(orgId, "ali", false).size());
      assertEquals(1, securityManager.searchUsers(orgId, "ali", true).size());

      List<GroupSpec> groups = securityManager.searchGroups(orgId, "", true);
      assertEquals(2, groups.size());
      assertEquals("devs", securityManager.searchGroups(orgId, "dev", true).get(0).getName());
      assertEquals(1, securityManager.searchGroups(orgId, "ops", false).size());
      try {
         securityManager.searchUsers(orgId, "", false);
         fail("an empty exact search was taken");
      } catch (IllegalArgumentException expected) {
      }
      try {
         securityManager.searchGroups(orgId, "", false);
         fail("an empty exact search was taken");
      } catch (IllegalArgumentException expected) {
      }

      // a search base that does not exist: the LDAP error is the cause
      EntityRef noBase = LdapTestServer.createOrg("ldapnobase-");
      LdapSpec spec = LdapTestServer.spec(server);
      spec.setSearchBase("ou=missing," + LdapTestServer.BASE);
      ((LdapManager) TestProgram.start().getBean("ldapManager")).updateOrgLdapSetting(noBase,
            LdapTestServer.setting(OrgLdapMode.CUSTOM, spec));
      try {
         securityManager.searchUsers(BaseObjectId.from(noBase), "alice", false);
         fail("a search under a missing base succeeded");
      } catch (MemberSourceSearchException expected) {
         // The directory's failure arrives wrapped: MemberSourceSearchException, with the
         // LdapSearchException as its cause.
         assertTrue(expected.getCause() instanceof LdapSearchException);
      }
   }

   @Test
   public void importUserAndGroup() throws Exception {
      BaseObjectId orgId = LdapTestServer.createLdapOrg("ldapimport-", server);
      UserSpec bob = securityManager.searchUsers(orgId, "bob", false).get(0);
      // A role is needed before import, as the refused group import at the end shows.
      bob.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      IOrganizationUser imported = securityManager.importUser(bob);
      assertNotNull(imported);
      // The imported member's id is the user id findUser returns, so the import stored one user
      // record.
      assertEquals(imported.getMemberId(), securityManager.findUser(orgId, "bob").getUserId());
      assertEquals("bob@example.com", securityManager.findUser(orgId, "bob").getEmail());

      GroupSpec devs = securityManager.searchGroups(orgId, "devs", false).get(0);
      devs.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      IOrganizationGroup group = securityManager.importGroup(devs);
      assertNotNull(group);

      // A fresh search result for the same user, so the refusal below comes from the existing
      // user, not from reusing a spec.
      UserSpec again = securityManager.searchUsers(orgId, "bob", false).get(0);
      again.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      try {
         securityManager.importUser(again);
         fail("a user was imported twice");
      } catch (LMException expected) {
      }
      GroupSpec devsAgain = securityManager.searchGroups(orgId, "devs", false).get(0);
      devsAgain.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      try {
         securityManager.importGroup(devsAgain);
         fail("a group was imported twice");
      } catch (LMException expected) {
      }

      // A second organization on the same directory, so carol is found through that organization's
      // source.
      BaseObjectId otherOrg = LdapTestServer.createLdapOrg("ldapother-", server);
      UserSpec carol = securityManager.searchUsers(otherOrg, "carol", false).get(0);
      carol.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      // Pointing carol's spec at the first organization makes it a user from another
      // organization's source, which import refuses.
      carol.setOrgEntityRef(securityManager.getOrgEntityRef(orgId));
      try {
         securityManager.importUser(carol);
         fail("a user of another org's source was imported");
      } catch (LMException expected) {
      }
      // ops gets no role, so its import is refused with OrgMemberImportException.
      GroupSpec ops = securityManager.searchGroups(otherOrg, "ops", false).get(0);
      try {
         securityManager.importGroup(ops);
         fail("a group without a role was imported");
      } catch (OrgMemberImportException expected) {
      }
   }
}
