/*
 * Checks LDAP sync against in-memory UnboundID directory servers that LdapTestServer starts. Tests
 * bind orgs to a server and import users and groups through the security manager. They then change
 * the directory and sync, on demand through startSyncLdapJob, through syncAll, or through the
 * Quartz trigger. Members are read back through the Hibernate DAO in isolated conversations, and
 * the job outcome comes from the last_jobs table over JDBC. Tests that repoint the system LDAP or
 * change org settings undo this in finally blocks so that later tests see the earlier state.
 */
package com.vmware.ssdc.backendbase.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Locale;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.jdbc.core.JdbcTemplate;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.vmware.ssdc.backendbase.dao.LdapProviderDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.usermanagement.LdapSyncHelper;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * The scheduled and the on-demand LDAP sync.
 */
public class LdapSyncTest {

   /**
    * DN suffixes for the user and group subtrees under the test server's base; entries are
    * addressed as "cn=<name>," plus one of these.
    */
   private static final String USERS = "ou=users," + LdapTestServer.BASE;
   private static final String GROUPS = "ou=groups," + LdapTestServer.BASE;

   private static ISecurityManager securityManager;
   private static LdapManager ldapManager;
   private static Scheduler scheduler;
   /**
    * A plain JdbcTemplate over the program's dataSource reads tables directly, outside the
    * services.
    */
   private static JdbcTemplate jdbc;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      ldapManager = (LdapManager) TestProgram.start().getBean("ldapManager");
      scheduler = (Scheduler) TestProgram.start().getBean("scheduler");
      jdbc = new JdbcTemplate(TestProgram.start().getBean("dataSource", DataSource.class));
   }

   /**
    * The lookup runs in its own isolated conversation so it sees what the sync job stored; the
    * tests treat null as "no such member".
    */
   private static OrganizationMember user(final BaseObjectId orgId, final String name) {
      return ConversationFactory.executeIsolated(new RunnableContext<OrganizationMember>() {
         @Override
         public OrganizationMember run() {
            return HibernateOrganizationMemberDao.getInstance().getOrganizationUser(orgId, name);
         }
      });
   }

   private static OrganizationMember group(final BaseObjectId orgId, final String name) {
      return ConversationFactory.executeIsolated(new RunnableContext<OrganizationMember>() {
         @Override
         public OrganizationMember run() {
            return HibernateOrganizationMemberDao.getInstance().getOrganizationGroup(orgId, name);
         }
      });
   }

   private static void importUser(BaseObjectId orgId, String name) {
      // Takes the first search hit for the name, so an empty search throws
      // IndexOutOfBoundsException. The user is given the vApp user role before import.
      UserSpec user = securityManager.searchUsers(orgId, name, false).get(0);
      user.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importUser(user);
   }

   private static void importGroup(BaseObjectId orgId, String name) {
      GroupSpec group = securityManager.searchGroups(orgId, name, false).get(0);
      group.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importGroup(group);
   }

   private static long lastJobStatus(BaseObjectId orgId) {
      // queryForObject expects exactly one row for the org's LDAP object, so a missing row or a
      // duplicate throws instead of returning a status.
      return jdbc.queryForObject("SELECT status FROM last_jobs WHERE object_id = ? AND object_type = ?",
            Integer.class, orgId.toString(), "com.vmware.vcloud.entity.ldap");
   }

   private static IAkimbiTask startSync(BaseObjectId orgId) {
      // Starting the job needs the system context, which is cleared in finally even if the start
      // throws. The caller's earlier context is not restored, only cleared.
      securityManager.setSystemSecurityContext();
      try {
         return ldapManager.startSyncLdapJob(securityManager.getOrgEntityRef(orgId));
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void onDemandSyncShowsRenamesAndDeletions() throws Exception {
      InMemoryDirectoryServer server = LdapTestServer.start();
      try {
         BaseObjectId orgId = LdapTestServer.createLdapOrg("ldapsync-", server);
         importGroup(orgId, "devs");
         importGroup(orgId, "ops");
         // alice enters by logging in, not by import, while bob, carol and both groups are
         // imported.
         assertNotNull(securityManager.login(orgId, "alice", "alice-pw", "127.0.0.1", null, Locale.US));
         importUser(orgId, "bob");
         importUser(orgId, "carol");
         assertFalse(user(orgId, "alice").getIsStranded());

         // The directory is then changed: carol's uid becomes caroline, ops is renamed to
         // operations with the old RDN dropped, and devs and Bob are deleted.
         server.modify("cn=Carol Cook," + USERS, new Modification(ModificationType.REPLACE, "uid", "caroline"));
         server.modifyDN("cn=ops," + GROUPS, "cn=operations", true);
         server.delete("cn=devs," + GROUPS);
         server.delete("cn=Bob Baker," + USERS);

         IAkimbiTask task = startSync(orgId);
         task.WaitTillDone(false, 60000);
         // The status goes through long because lastJobStatus returns long, so assertEquals
         // compares two longs.
         assertEquals((long) JobStatus.STATUS_SUCCESS.getValue(), lastJobStatus(orgId));

         // A renamed entry is followed to its new name and the old name disappears. A deleted
         // entry stays stored but is marked out of sync.
         assertNull(user(orgId, "carol"));
         assertTrue(user(orgId, "caroline").isInSync());
         assertNotNull(group(orgId, "operations"));
         assertFalse(group(orgId, "devs").isInSync());
         assertFalse(user(orgId, "bob").isInSync());
         assertTrue(user(orgId, "alice").getIsStranded());
      } finally {
         server.shutDown(true);
      }
   }

   @Test
   public void syncOfSystemLdapOrgIsRefused() throws Exception {
      // The org uses the SYSTEM LDAP mode, so its own sync starts without an exception but the job
      // ends with failure status.
      EntityRef orgRef = LdapTestServer.createOrg("ldapsyssync-");
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.SYSTEM, null));
      IAkimbiTask task = startSync(BaseObjectId.from(orgRef));
      task.WaitTillDone(false, 60000);
      assertEquals((long) JobStatus.STATUS_FAILURE.getValue(), lastJobStatus(BaseObjectId.from(orgRef)));
   }

   @Test
   public void scheduledSyncRunsOnQuartzAndPassesFailingSources() throws Exception {
      // This org's server is shut down right after setup, so its source fails during syncAll.
      InMemoryDirectoryServer dead = LdapTestServer.start();
      LdapTestServer.createLdapOrg("ldapdead-", dead);
      dead.shutDown(true);
      InMemoryDirectoryServer server = LdapTestServer.start();
      try {
         BaseObjectId orgId = LdapTestServer.createLdapOrg("ldapsched-", server);
         importUser(orgId, "bob");
         server.modify("cn=Bob Baker," + USERS, new Modification(ModificationType.REPLACE, "uid", "bobby"));

         // a failing source neither stops syncAll nor escapes it
         ldapManager.syncAll();
         // bobby shows the working org was still synced after the dead one, and no exception
         // reached the test.
         assertNotNull(user(orgId, "bobby"));

         try {
            // A repeat interval of 0 is refused with LdapSyncScheduleException.
            ldapManager.setLdapSyncScheduleInMs(new Date(), 0);
            fail("an empty interval was taken");
         } catch (LdapSyncScheduleException expected) {
         }
         // A second rename to robert lets the test notice the first scheduled run.
         server.modify("cn=Bob Baker," + USERS, new Modification(ModificationType.REPLACE, "uid", "robert"));
         ldapManager.setLdapSyncScheduleInHours(new Date(), 6);
         try {
            assertFalse(ldapManager.isSyncDisabled());
            assertEquals(6, ldapManager.getSyncRepeatIntervalInHours());
            SimpleTrigger trigger = (SimpleTrigger) scheduler.getTrigger("LdapSync_", "LdapGroup");
            // 6 hours is 6 × 60 × 60 × 1000 = 21,600,000 ms on the trigger named LdapSync_ in
            // LdapGroup.
            assertEquals(6L * 60 * 60 * 1000, trigger.getRepeatInterval());
            // The loop polls every 100 ms up to 300 times, about 30 seconds, and stops as soon as
            // robert appears.
            for (int i = 0; i < 300 && user(orgId, "robert") == null; i++) {
               Thread.sleep(100);
            }
            assertNotNull("the scheduled sync did not run", user(orgId, "robert"));

            // the start calls init, which schedules the job from the stored settings
            assertEquals("init", ((AbstractBeanDefinition) TestProgram.start().getBeanFactory()
                  .getBeanDefinition("ldapManager")).getInitMethodName());
            // After the job is deleted, a direct init call is enough to bring the trigger back
            // from the stored settings.
            scheduler.deleteJob("LdapSync_", "LdapGroup");
            ((LdapManagerImpl) ldapManager).init();
            assertNotNull(scheduler.getTrigger("LdapSync_", "LdapGroup"));
         } finally {
            // disableSync runs even when an assertion fails, so the 6-hour schedule does not
            // outlive the test; afterwards the trigger is gone.
            ldapManager.disableSync();
         }
         assertTrue(ldapManager.isSyncDisabled());
         assertNull(scheduler.getTrigger("LdapSync_", "LdapGroup"));
      } finally {
         server.shutDown(true);
      }
   }

   /** Points the system LDAP at the server; gives back the settings it had. */
   private static LdapSpec pointSystemLdapAt(InMemoryDirectoryServer server) throws Exception {
      // Loads the stored system provider spec, builds a spec for the test server and copies the
      // stored self reference onto it, so the update targets the same provider. The old spec is
      // returned so callers can restore it.
      LdapProviderDao providerDao = (LdapProviderDao) TestProgram.start().getBean("ldapProviderDao");
      LdapSpec system = providerDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, true);
      LdapSpec pointed = LdapTestServer.spec(server);
      pointed.setSelf(system.getSelf());
      ldapManager.updateSystemLdapSpec(pointed);
      return system;
   }

   @Test
   public void systemSyncRemovesUnreferencedSharedMembers() throws Exception {
      InMemoryDirectoryServer server = LdapTestServer.start();
      LdapSpec system = pointSystemLdapAt(server);
      EntityRef orgRef = LdapTestServer.createOrg("ldapshared-");
      BaseObjectId orgId = BaseObjectId.from(orgRef);
      try {
         // With the org in SYSTEM mode, carol is imported from the test server that now backs the
         // system LDAP.
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.SYSTEM, null));
         importUser(orgId, "carol");
         final BaseObjectId userId = securityManager.findUser(orgId, "carol").getUserId();
         securityManager.setSystemSecurityContext();
         try {
            // Deleting the user from the org leaves one users row, and only the system org's sync
            // removes it, dropping the count from 1 to 0.
            securityManager.deleteUser(orgId, userId);
         } finally {
            securityManager.clearSecurityContext();
         }
         assertEquals(1, count(userId));
         startSync(Constants.SYS_ORG_ID).WaitTillDone(false, 60000);
         assertEquals((long) JobStatus.STATUS_SUCCESS.getValue(), lastJobStatus(Constants.SYS_ORG_ID));
         assertEquals(0, count(userId));
      } finally {
         // The org goes back to no LDAP and the system spec goes back to its earlier value before
         // the server stops.
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.NONE, null));
         ldapManager.updateSystemLdapSpec(system);
         server.shutDown(true);
      }
   }

   @Test
   public void systemSyncSearchesEveryChunkUnderTheSystemBase() throws Exception {
      InMemoryDirectoryServer server = LdapTestServer.start();
      LdapSpec system = pointSystemLdapAt(server);
      EntityRef orgRef = LdapTestServer.createOrg("ldapchunks-");
      EntityRef ouOrgRef = LdapTestServer.createOrg("ldapou-");
      BaseObjectId orgId = BaseObjectId.from(orgRef);
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.SYSTEM, null));
         // an organization of the system LDAP with its own user OU, which each chunk checks
         OrgLdapSetting ouSetting = LdapTestServer.setting(OrgLdapMode.SYSTEM, null);
         // The custom users OU points at the groups subtree, so this org's own base has no users.
         ouSetting.setCustomUsersOu(GROUPS);
         ldapManager.updateOrgLdapSetting(ouOrgRef, ouSetting);
         // one user more than a chunk holds
         for (int i = 0; i <= LdapSyncHelper.SYNC_CHUNK_SIZE; i++) {
            // The loop runs from 0 to SYNC_CHUNK_SIZE inclusive, making SYNC_CHUNK_SIZE + 1 users;
            // with a chunk size of 100, 101 users fill one chunk and put one user in a second
            // chunk.
            server.add("dn: cn=User " + i + "," + USERS, "objectClass: inetOrgPerson", "cn: User " + i,
                  "uid: user" + i, "sn: " + i, "mail: user" + i + "@example.com");
            importUser(orgId, "user" + i);
         }
         startSync(Constants.SYS_ORG_ID).WaitTillDone(false, 60000);
         assertEquals((long) JobStatus.STATUS_SUCCESS.getValue(), lastJobStatus(Constants.SYS_ORG_ID));
         for (int i = 0; i <= LdapSyncHelper.SYNC_CHUNK_SIZE; i++) {
            // Checking every index shows the user in the second chunk was synced too, not just the
            // first chunk.
            assertTrue("user" + i, user(orgId, "user" + i).isInSync());
         }
      } finally {
         ldapManager.updateOrgLdapSetting(ouOrgRef, LdapTestServer.setting(OrgLdapMode.NONE, null));
         ldapManager.updateSystemLdapSpec(system);
         server.shutDown(true);
      }
   }

   private static int count(BaseObjectId userId) {
      // Counts rows in users by user_id, including rows whose org membership was deleted.
      return jdbc.queryForObject("SELECT count(*) FROM users WHERE user_id = ?", Integer.class, userId.toString());
   }
}
