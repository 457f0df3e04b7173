/*
 * Runs DAOs against the schema the test program applies at start. It checks that built-in roles
 * and rights exist, that a nested transaction defers to the outer one, and that read-only rights
 * resist deletion. It also checks that the last job of an object is found by its id and type, and
 * that sessions are touched and then expired by time bounds. start only brings the program up, and
 * each test builds its own DAO and rows.
 */
package com.vmware.ssdc.backendbase.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRightsDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserSessionDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.UserSessionModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * The start on the real schema, and the DAOs the jobs rest on.
 */
public class PersistenceTest {

   @BeforeClass
   public static void start() throws Exception {
      TestProgram.start();
   }

   @Test
   public void startAppliesSchemaWithBuiltInRolesAndRights() {
      HibernateRoleDao roleDao = new HibernateRoleDao();
      assertEquals(Constants.ADMIN_ROLE_ID, roleDao.getSysAdminRole().getRoleId());
      assertFalse(HibernateRightsDao.getInstance().getAllRights().isEmpty());
   }

   @Test
   public void innerCommitLeavesOuterTransactionToDecide() {
      Conversation conversation = ConversationFactory.getConversation();
      HibernateMemberSourceDao dao = new HibernateMemberSourceDao();
      BaseObjectId providerId = BaseObjectId.generate();
      conversation.beginTransaction();
      try {
         // Both transactions begin on the same conversation, and the test expects the inner commit
         // to leave the outer transaction open.
         conversation.beginTransaction();
         try {
            dao.add(MemberProviderType.LOCAL, providerId);
            conversation.commitTransaction();
         } finally {
            // This also runs after the inner commit, and the read that follows shows it does not
            // end the outer transaction.
            conversation.rollBackTransactionIfActive();
         }
         // The row is visible inside the outer transaction and gone after the outer rollback, so
         // the inner commit did not persist it.
         assertNotNull(dao.getByProviderIdAndType(providerId, MemberProviderType.LOCAL));
      } finally {
         conversation.rollBackTransactionIfActive();
      }
      assertNull(dao.getByProviderIdAndType(providerId, MemberProviderType.LOCAL));
   }

   @Test
   public void readOnlyRightIsNotDeleted() {
      // Takes the first right returned and asserts it is read-only, so the test depends on the
      // list starting with a built-in right.
      Rights right = HibernateRightsDao.getInstance().getAllRights().get(0);
      assertTrue(right.isReadonly());
      try {
         HibernateRightsDao.getInstance().delete(right);
         fail("a read-only right was deleted");
      } catch (OperationDeniedException expected) {
      }
      // Looked up again by name to show that the refused delete left the row in place.
      assertNotNull(HibernateRightsDao.getInstance().findRightByName(right.getName()));
   }

   @Test
   public void lastJobIsFoundByItsObject() {
      HibernateJobDao jobDao = new HibernateJobDao();
      EntityRef object = new EntityRef(BaseObjectId.generate().toString(), "com.vmware.vcloud.entity.org", "o");
      Jobs job = new Jobs();
      job.setOperation(TaskOperation.JOB_CREATE);
      job.setStatus(JobStatus.STATUS_PROGRESS.getValue());
      job.setStarttime(new Date());
      job.setObject(object);
      jobDao.insert(job);
      // Besides the job row, a last-job record ties the job to its object, and both lookups below
      // rest on it.
      jobDao.insertLastJob(job, object, new Date());

      // The job is in progress, so it counts as pending.
      assertEquals(job.getId(), jobDao.findLastPendingJobByObjectTypeAndId(object).getId());
      assertNotNull(jobDao.findLastJob(new EntityRef(object.getId(), object.getType(), null)));
      // The same id with another type finds nothing, so the lookup keys on both id and type.
      assertNull(jobDao.findLastJob(new EntityRef(object.getId(), "com.vmware.vcloud.entity.user", null)));
   }

   @Test
   public void sessionsAreTouchedAndExpired() {
      HibernateUserSessionDao dao = new HibernateUserSessionDao();
      UserSessionModel session = new UserSessionModel();
      session.setUserId(Constants.SYS_USER_ID);
      session.setLoginOrgId(Constants.SYS_ORG_ID);
      // Creation and last access both start one hour (3600000 ms) back.
      Date old = new Date(System.currentTimeMillis() - 3600000L);
      session.setCreateTime(old);
      session.setLastAccessTime(old);
      dao.insert(session);
      String sid = session.getSessionId();

      Date now = new Date();
      // One row updated means the session was found by its id and its access time moved to now.
      assertEquals(1, dao.updateSession(sid, now));
      // Bounds one second before the creation time and one second before the refreshed access time
      // keep the session.
      dao.deleteInvalidSessions(new Date(old.getTime() - 1000), new Date(now.getTime() - 1000));
      assertNotNull(dao.get(sid));
      // Moving the first bound one second past creation removes the session, even though its last
      // access (now) is after the second bound.
      dao.deleteInvalidSessions(new Date(old.getTime() + 1000), new Date(old.getTime()));
      // The thread-local conversation is cleared first, so the get does not return what this
      // thread already loaded.
      ConversationFactory.clearThreadLocal();
      assertNull(dao.get(sid));
   }
}
