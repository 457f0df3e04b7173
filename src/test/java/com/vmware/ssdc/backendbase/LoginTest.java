/*
 * Checks user-name-and-password login on ISecurityManager and SecurityService: the session it
 * creates, the audit events it writes, and account lockout after repeated bad passwords. Every
 * test makes its own org and user through OrganizationTest and UserTest, so event counts are taken
 * per org. Login events are read back as AuditEvent rows with a Hibernate criteria query filtered
 * by event type and org id.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Locale;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.services.ObjectConfigService;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.vcloud.api.presentation.service.SecurityService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.event.AuditEvent;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Logging in with user name and password, bad logins and lockout.
 */
public class LoginTest {

   private static ISecurityManager securityManager;
   private static SessionManager sessionManager;
   private static SecurityService securityService;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      sessionManager = (SessionManager) TestProgram.start().getBean("sessionManager");
      securityService = (SecurityService) TestProgram.start().getBean("securityService");
      // The tests below create users through UserTest.createUser, so UserTest's class setup is run
      // here first.
      UserTest.start();
   }

   /**
    * Looks up the user name from the member id, because the login calls need the name.
    */
   private static String nameOf(IOrganizationUser user) {
      return securityManager.findUserById(user.getMemberId()).getUsername();
   }

   @SuppressWarnings("unchecked")
   private static List<AuditEvent> loginEvents(IOrganization org) {
      // Runs on the conversation bound to the current thread, and counts login events for one org
      // only.
      return ConversationFactory.getConversation().createCriteria(AuditEvent.class)
            .add(Restrictions.eq("type", "com/vmware/vcloud/event/session/login"))
            .add(Restrictions.eq("org.id", org.getOrganizationId().toString())).list();
   }

   @Test
   public void loginWithNameAndPassword() {
      IOrganization org = OrganizationTest.createOrg("login-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "login-");
      String name = nameOf(user);

      UserSession byName = securityManager.login(name, UserTest.PASSWORD, org.getName(), "127.0.0.1", null, Locale.US);
      assertEquals(user.getMemberId(), byName.getUserId());
      assertEquals(org.getOrganizationId(), byName.getLoginOrganizationId());
      assertNotNull(sessionManager.getSession(byName.getSessionId()));
      // One successful login writes exactly one login event.
      assertEquals(1, loginEvents(org).size());

      // The overload taking the org id opens a second, separate session for the same user.
      UserSession byId = securityManager.login(org.getOrganizationId(), name, UserTest.PASSWORD, "127.0.0.1", null, Locale.US);
      assertFalse(byName.getSessionId().equals(byId.getSessionId()));

      try {
         String sessionId = securityService.loginUser(name, UserTest.PASSWORD, org.getName(), "127.0.0.1", null, Locale.US);
         assertEquals(user.getMemberId(), sessionManager.getSession(sessionId).getUserId());
         // SecurityService.loginUser also sets the thread's security context, which is why finally
         // clears it.
         assertEquals(user.getMemberId(), securityManager.getSecurityContext().getUserId());
         // A wrong password through SecurityService returns null rather than throwing.
         assertNull(securityService.loginUser(name, "wrong", org.getName(), "127.0.0.1", null, Locale.US));
      } finally {
         securityManager.clearSecurityContext();
      }
      // Four events: the login by name, the login by org id, and both SecurityService calls. This
      // shows the failed one is audited too.
      assertEquals(4, loginEvents(org).size());
   }

   @Test
   public void badLoginsLockTheAccountAtTheThreshold() {
      IOrganization org = OrganizationTest.createOrg("lockout-");
      BaseObjectId orgId = org.getOrganizationId();
      ObjectConfigService config = ObjectConfigService.getInstance();
      // Lockout is turned on for this org only, with a threshold of 3 bad logins and a 10-minute
      // interval.
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_ACCOUNT_LOCKOUT_ENABLED, true);
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_INVALID_LOGINS_BEFORE_LOCKOUT, 3);
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES, 10);
      IOrganizationUser user = UserTest.createUser(orgId, "locked-");
      String name = nameOf(user);

      for (int attempt = 1; attempt <= 3; attempt++) {
         try {
            securityManager.login(orgId, name, "wrong", "127.0.0.1", null, Locale.US);
            fail("a wrong password logged in");
         } catch (LMLoginException expected) {
            // Only the third bad password raises LMUserLockoutException. It is matched by simple
            // name, and the first two raise other LMLoginException types.
            assertEquals(attempt == 3, expected.getClass().getSimpleName().equals("LMUserLockoutException"));
         }
         // The account is not locked after attempts 1 and 2, and is locked right after attempt 3.
         assertEquals(attempt == 3, securityManager.findOrgUser(user.getOrganizationMemberId()).getIsLocked());
      }
      // locked: the right password is refused too
      try {
         securityManager.login(orgId, name, UserTest.PASSWORD, "127.0.0.1", null, Locale.US);
         fail("a locked account logged in");
      } catch (LMLoginException expected) {
      }
      // The lock also refuses a sessionless check that uses the correct password.
      assertFalse(securityManager.sessionlessLogin(orgId, name, UserTest.PASSWORD));
   }

   @Test
   public void unknownOrgOrEmptyNameGivesNoSession() {
      IOrganization org = OrganizationTest.createOrg("nologin-");
      // An org name that does not exist gives a null session instead of an exception.
      assertNull(securityManager.login("anyone", "any", "no-such-org-" + org.getOrganizationId(), null, null, Locale.US));
      try {
         // An empty user name in a real org is refused with an exception.
         securityManager.login(org.getOrganizationId(), "", "any", null, null, Locale.US);
         fail("an empty name logged in");
      } catch (LMLoginException expected) {
      }
      try {
         securityManager.login(org.getOrganizationId(), "nobody", "any", null, null, Locale.US);
         fail("an unknown user logged in");
      } catch (LMLoginException expected) {
      }
   }

   @Test
   public void sessionlessLogin() {
      IOrganization org = OrganizationTest.createOrg("sessionless-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "sessionless-");
      String name = nameOf(user);
      assertTrue(securityManager.sessionlessLogin(org.getOrganizationId(), name, UserTest.PASSWORD));
      assertFalse(securityManager.sessionlessLogin(org.getOrganizationId(), name, "wrong"));
      assertFalse(securityManager.sessionlessLogin(org.getOrganizationId(), "nobody", "any"));
      // All three sessionless checks write a login event, including the wrong password and the
      // unknown user.
      assertEquals(3, loginEvents(org).size());
   }
}
