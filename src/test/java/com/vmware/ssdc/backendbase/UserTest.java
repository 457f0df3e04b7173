/*
 * Tests local users and groups of an organization through the security manager: creating, finding,
 * converting to a spec and deleting users, enabling, disabling, locking out and unlocking them,
 * the refusals for bad input, for deleting or disabling oneself and for removing the last local
 * system administrators, and deleting groups. Its static helpers are shared with OrganizationTest
 * and SessionTest; start and OrganizationTest.start call each other, each guarded by its own null
 * field, so the setup runs once. createUser switches to the system context and clears it again, so
 * a test that needs a user's own context installs it afterwards with initSecurityContext. Org,
 * user and group names carry random suffixes.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.services.ObjectConfigService;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.ssdc.library.exceptions.LMUserLockoutException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Local users and groups of an organization through the security manager.
 */
public class UserTest {

   /**
    * Every helper-made user gets this password; SessionTest logs in with it.
    */
   static final String PASSWORD = "Pa55word!";

   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      // The field is assigned before OrganizationTest.start runs, so its call back into this
      // method stops at the null check.
      if (securityManager == null) {
         securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
         OrganizationTest.start();
      }
   }

   /**
    * The role is looked up by its name in the role DAO on every call rather than held as a fixed
    * id.
    */
   static BaseObjectId userRoleId() {
      return new HibernateRoleDao().findRoleByName("vApp User").getRoleId();
   }

   /** A local user with a unique name and the vApp User role (System Administrator in the system org). */
   static IOrganizationUser createUser(BaseObjectId orgId, String prefix) {
      // In the system org the user gets Constants.ADMIN_ROLE_ID, elsewhere the role from
      // userRoleId; lastLocalSystemAdminsAreKept relies on this to make system admins.
      BaseObjectId roleId = Constants.SYS_ORG_ID.equals(orgId) ? Constants.ADMIN_ROLE_ID : userRoleId();
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.createUser(orgId, prefix + UUID.randomUUID().toString().substring(0, 8),
               PASSWORD, roleId);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /**
    * The helpers return only the member, so the name is read back from the user record by id.
    */
   private static String nameOf(IOrganizationUser user) {
      return securityManager.findUserById(user.getMemberId()).getUsername();
   }

   @Test
   public void createFindConvertAndDeleteUsers() {
      BaseObjectId orgId = OrganizationTest.createOrg("users-").getOrganizationId();
      IOrganizationUser user = createUser(orgId, "alice-");
      String name = nameOf(user);
      BaseObjectId userId = user.getMemberId();

      // Every lookup, by name, by user id, by org member id and the bulk forms with one-element
      // sets, must resolve to the same user; an unknown name gives false and null.
      assertEquals(userId, securityManager.findUser(orgId, name).getUserId());
      assertEquals(user.getOrganizationMemberId(), securityManager.findOrgUser(orgId, userId).getOrganizationMemberId());
      assertEquals(userId, securityManager.findOrgUser(user.getOrganizationMemberId()).getMemberId());
      assertEquals(userId, securityManager.findOrgUser(orgId, name).getMemberId());
      assertEquals(userId, securityManager.findUsersByOrgMemberId(
            Collections.singleton(user.getOrganizationMemberId())).get(0).getMemberId());
      assertEquals(userId, securityManager.findOrgUsersByUserId(orgId, Collections.singleton(userId)).get(0).getMemberId());
      assertTrue(securityManager.userExists(orgId, name));
      assertFalse(securityManager.userExists(orgId, "nobody-" + userId));
      assertNull(securityManager.findOrgUser(orgId, "nobody-" + userId));

      // The converted spec carries the name, org reference, role reference, INTEGRATED provider
      // type and the enabled flag.
      UserSpec spec = securityManager.convertToUserSpec(user);
      assertEquals(name, spec.getName());
      assertEquals(orgId, BaseObjectId.from(spec.getOrgEntityRef()));
      assertEquals(userRoleId(), BaseObjectId.from(spec.getRoleEntityRef()));
      assertEquals(IdentityProviderType.INTEGRATED, spec.getProviderType());
      assertTrue(spec.isEnabled());

      securityManager.setSystemSecurityContext();
      try {
         // The second user is made from a UserSpec rather than a name and role id, and is deleted
         // by id, while the first is deleted by name.
         IOrganizationUser other = securityManager.createUser(orgId, spec(orgId, "bob-"), PASSWORD);
         securityManager.deleteUser(orgId, name);
         assertFalse(securityManager.userExists(orgId, name));
         // a new request (conversation) no longer finds the deleted user
         ConversationFactory.clearThreadLocal();
         assertNull(securityManager.findUserById(userId));
         securityManager.deleteUser(orgId, other.getMemberId());
         assertFalse(securityManager.userExists(orgId, nameOf(other)));
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /**
    * Sets only the name and the role reference; the org comes from the createUser argument.
    */
   private static UserSpec spec(BaseObjectId orgId, String prefix) {
      UserSpec spec = new UserSpec();
      spec.setName(prefix + UUID.randomUUID().toString().substring(0, 8));
      spec.setRoleEntityRef(new EntityRef(userRoleId().toString(), "com.vmware.vcloud.entity.role", "vApp User"));
      return spec;
   }

   @Test
   public void badUserInputIsRefused() {
      BaseObjectId orgId = OrganizationTest.createOrg("baduser-").getOrganizationId();
      securityManager.setSystemSecurityContext();
      try {
         try {
            // Each refusal is checked only as some RuntimeException: an empty password, a freshly
            // generated role id with no role behind it, and a name already in use. The first two
            // calls can share one name because both are refused.
            securityManager.createUser(orgId, "carol", "", userRoleId());
            fail("a user without a password was created");
         } catch (RuntimeException expected) {
         }
         try {
            securityManager.createUser(orgId, "carol", PASSWORD, BaseObjectId.generate());
            fail("a user with an unknown role was created");
         } catch (RuntimeException expected) {
         }
         IOrganizationUser user = securityManager.createUser(orgId, spec(orgId, "dup-"), PASSWORD);
         try {
            securityManager.createUser(orgId, nameOf(user), PASSWORD, userRoleId());
            fail("a second user with the same name was created");
         } catch (RuntimeException expected) {
         }
         // an unknown name is a no-op
         securityManager.deleteUser(orgId, "nobody-" + orgId);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void deletingYourselfIsRefused() {
      BaseObjectId orgId = OrganizationTest.createOrg("self-").getOrganizationId();
      IOrganizationUser user = createUser(orgId, "self-");
      // The user's own context is installed, so both deletions are attempted by the user being
      // deleted.
      securityManager.initSecurityContext(user.getMemberId(), orgId, false);
      try {
         try {
            // Even the upper-cased name is recognised as the current user and refused.
            securityManager.deleteUser(orgId, nameOf(user).toUpperCase());
            fail("a user deleted itself by name");
         } catch (RuntimeException expected) {
            // The exception is matched by its simple class name.
            assertEquals("SelfDeleteOrDisableException", expected.getClass().getSimpleName());
         }
         try {
            securityManager.deleteUser(orgId, user.getMemberId());
            fail("a user deleted itself by id");
         } catch (RuntimeException expected) {
            assertEquals("SelfDeleteOrDisableException", expected.getClass().getSimpleName());
         }
      } finally {
         securityManager.clearSecurityContext();
      }
      // With the context cleared, the user is confirmed to still exist.
      assertTrue(securityManager.userExists(orgId, nameOf(user)));
   }

   /**
    * Runs inside a transaction that is rolled back, so the system org's admins seen by other tests
    * stay as they were: only the hidden system user and two new admins are enabled in it.
    */
   @Test
   public void lastLocalSystemAdminsAreKept() {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      securityManager.setSystemSecurityContext();
      try {
         // Every system-org member except the system user is disabled and flushed, so the two
         // admins made next are the only enabled local system admins.
         for (OrganizationMember member : HibernateOrganizationMemberDao.getInstance().getAllOrgUsers(Constants.SYS_ORG_ID)) {
            if (!Constants.SYS_USER_ID.equals(member.getMemberId())) {
               member.setIsEnabled(false);
            }
         }
         conversation.flush();
         IOrganizationUser first = createUser(Constants.SYS_ORG_ID, "admin-");
         IOrganizationUser second = createUser(Constants.SYS_ORG_ID, "admin-");
         // createUser cleared the context, so the system context is set again for the deletes.
         securityManager.setSystemSecurityContext();
         // Deleting the second admin is allowed; deleting or disabling the first, the only one
         // left, must fail with LastLocalSystemAdminException.
         securityManager.deleteUser(Constants.SYS_ORG_ID, second.getMemberId());
         try {
            securityManager.deleteUser(Constants.SYS_ORG_ID, first.getMemberId());
            fail("the last local system admins were deleted");
         } catch (RuntimeException expected) {
            assertEquals("LastLocalSystemAdminException", expected.getClass().getSimpleName());
         }
         try {
            securityManager.disableUser(first);
            fail("the last local system admins were disabled");
         } catch (RuntimeException expected) {
            assertEquals("LastLocalSystemAdminException", expected.getClass().getSimpleName());
         }
      } finally {
         securityManager.clearSecurityContext();
         // Rolls back only if the transaction is still active, undoing the disabled members and
         // the new admins.
         conversation.rollBackTransactionIfActive();
      }
   }

   @Test
   public void deleteGroups() throws Exception {
      BaseObjectId orgId = OrganizationTest.createOrg("groups-").getOrganizationId();
      // Groups go into the org's local member source, the first one the DAO returns for LOCAL.
      BaseObjectId sourceId = new HibernateOrganizationMemberSourceDao()
            .getByOrgIdAndType(orgId, MemberProviderType.LOCAL).get(0).getMemberSourceId();
      securityManager.setSystemSecurityContext();
      try {
         // Two groups are imported so one can be deleted by name and the other by id.
         IOrganizationGroup byName = securityManager.importGroup(groupSpec(orgId, sourceId));
         IOrganizationGroup byId = securityManager.importGroup(groupSpec(orgId, sourceId));
         String name = securityManager.findGroup(byName.getMemberId()).getName();
         assertTrue(securityManager.groupExists(orgId, name));
         securityManager.deleteGroup(orgId, name);
         assertFalse(securityManager.groupExists(orgId, name));
         securityManager.deleteGroup(orgId, byId.getMemberId());
         assertNull(securityManager.findGroup(byId.getMemberId()));
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   private static GroupSpec groupSpec(BaseObjectId orgId, BaseObjectId sourceId) {
      // Name and name in source are the same random string; the org and source references carry no
      // display name.
      String name = "group-" + UUID.randomUUID().toString().substring(0, 8);
      GroupSpec spec = new GroupSpec();
      spec.setName(name);
      spec.setNameInSource(name);
      spec.setProviderType(IdentityProviderType.INTEGRATED);
      spec.setOrgEntityRef(new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", null));
      spec.setSourceEntityRef(new EntityRef(sourceId.toString(), "com.vmware.vcloud.entity.membersource", null));
      spec.setRoleEntityRef(new EntityRef(userRoleId().toString(), "com.vmware.vcloud.entity.role", "vApp User"));
      return spec;
   }

   @Test
   public void enableDisableAndUnlockUsers() {
      BaseObjectId orgId = OrganizationTest.createOrg("enableuser-").getOrganizationId();
      IOrganizationUser user = createUser(orgId, "enable-");
      String name = nameOf(user);
      // A session opened before disabling lets the test check that disabling ends it.
      UserSession session = securityManager.login(orgId, name, PASSWORD, null, null, Locale.US);
      securityManager.setSystemSecurityContext();
      try {
         // Disabling clears the enabled flag, ends the session as seen from a fresh conversation
         // and makes login fail with LMLoginException; enabling reverses all of that.
         securityManager.disableUser(user);
         assertFalse(securityManager.findOrgUser(user.getOrganizationMemberId()).getIsEnabled());
         // the disabled user's sessions end (seen from a new request's conversation)
         ConversationFactory.clearThreadLocal();
         assertNull(sessionManager().getSession(session.getSessionId()));
         try {
            securityManager.login(orgId, name, PASSWORD, null, null, Locale.US);
            fail("a disabled user logged in");
         } catch (LMLoginException expected) {
         }
         securityManager.enableUser(user);
         assertTrue(securityManager.findOrgUser(user.getOrganizationMemberId()).getIsEnabled());
         assertNotNull(securityManager.login(orgId, name, PASSWORD, null, null, Locale.US));

         // With a ten-minute lock one bad login locks the user; unlockUser clears the lock and
         // login works at once.
         lockOut(orgId, name, 10);
         assertTrue(securityManager.findOrgUser(user.getOrganizationMemberId()).getIsLocked());
         securityManager.unlockUser(user);
         assertFalse(securityManager.findOrgUser(user.getOrganizationMemberId()).getIsLocked());
         assertNotNull(securityManager.login(orgId, name, PASSWORD, null, null, Locale.US));
      } finally {
         securityManager.clearSecurityContext();
      }

      // Outside the system context, a user disabling itself is refused like self-deletion.
      securityManager.initSecurityContext(user.getMemberId(), orgId, false);
      try {
         securityManager.disableUser(user);
         fail("a user disabled itself");
      } catch (RuntimeException expected) {
         assertEquals("SelfDeleteOrDisableException", expected.getClass().getSimpleName());
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void resetLockoutsEndsExpiredLocksOnly() throws Exception {
      BaseObjectId orgId = OrganizationTest.createOrg("reset-").getOrganizationId();
      IOrganizationUser expired = createUser(orgId, "expired-");
      // A zero-minute lock is already over, and the short sleep lets time pass before
      // resetLockoutUsers, which must end only that lock and keep the ten-minute one in the other
      // org.
      lockOut(orgId, nameOf(expired), 0);
      BaseObjectId otherOrgId = OrganizationTest.createOrg("reset-").getOrganizationId();
      IOrganizationUser held = createUser(otherOrgId, "held-");
      lockOut(otherOrgId, nameOf(held), 10);
      Thread.sleep(5);
      securityManager.resetLockoutUsers();
      assertFalse(securityManager.findOrgUser(expired.getOrganizationMemberId()).getIsLocked());
      assertTrue(securityManager.findOrgUser(held.getOrganizationMemberId()).getIsLocked());
   }

   /** Turns on lockout after one bad login with the given lock minutes, and fails one login. */
   private static void lockOut(BaseObjectId orgId, String name, int minutes) {
      // Lockout is set per org through object config with a threshold of 1, so the single wrong
      // password below locks the account and throws LMUserLockoutException rather than a plain
      // login failure.
      ObjectConfigService config = ObjectConfigService.getInstance();
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_ACCOUNT_LOCKOUT_ENABLED, true);
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_INVALID_LOGINS_BEFORE_LOCKOUT, 1);
      config.setConfig(orgId, COrganization.class, CSecurityManager.ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES, minutes);
      try {
         securityManager.login(orgId, name, "wrong", null, null, Locale.US);
         fail("a wrong password logged in");
      } catch (LMUserLockoutException expected) {
      }
   }

   /**
    * Wraps the checked exception of TestProgram.start, so the bean can be fetched inside an
    * expression.
    */
   private static SessionManager sessionManager() {
      try {
         return (SessionManager) TestProgram.start().getBean("sessionManager");
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
