/*
 * Starts the program once for the class and takes the job manager, the security manager and a JDBC
 * view of its database from the Spring context. Each test runs under the system security context,
 * set before it and cleared after it, and the task must carry that context onto its own thread.
 * One test covers success and the parent link of a job logged inside the task; the other covers
 * failure, notifying a job after the end, and rethrowing.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;

/**
 * A background task runs a Runnable on its own thread with the caller's context, and the jobs it
 * notifies end with its outcome.
 */
public class BackgroundTaskTest {

   private static JobManagerInterface jobManager;
   private static ISecurityManager securityManager;
   private static JdbcTemplate jdbc;

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      jobManager = context.getBean("jobManager", JobManagerInterface.class);
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
   }

   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   @After
   public void clearContext() {
      securityManager.clearSecurityContext();
   }

   private static EntityRef newVapp() {
      // A fresh id and a nanoTime-based name keep each test's vApp reference distinct across runs
      // against the same database.
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vapp", "bg-" + System.nanoTime());
   }

   @Test
   public void taskRunsWithCallersContextAndNotifiesSuccess() {
      final EntityRef vapp = newVapp();
      final AtomicReference<BaseObjectId> userOnThread = new AtomicReference<BaseObjectId>();
      final AtomicReference<IJob> childJob = new AtomicReference<IJob>();
      // The finally pairs parentJobReturn with createParentJob even when creating the task or
      // registering the notify throws.
      IJob parent = jobManager.createParentJob(TaskOperation.VAPP_DEPLOY, vapp);
      IAkimbiTask task;
      try {
         task = jobManager.createTask(new Runnable() {
            @Override
            public void run() {
               userOnThread.set(securityManager.getSecurityContext().getUserId());
               // The child job is logged on the task's thread; the SQL check below shows it was
               // linked to the parent, so the parent job reached that thread.
               childJob.set(jobManager.addJobLog(TaskOperation.VAPP_POWER_OFF, vapp, true, null));
            }
         });
         task.AddJobNotify(parent);
      } finally {
         jobManager.parentJobReturn();
      }
      // The wait comes before the assertions, so the values the task thread stored are there to
      // read.
      task.WaitTillDone();
      assertEquals(Constants.SYS_USER_ID, userOnThread.get());
      // The job is looked up again instead of reading parent, so the check is made on the status
      // as stored.
      assertEquals(JobStatus.STATUS_SUCCESS, CJob.findJob(parent.getID(), true).getStatus());
      assertEquals(parent.getID().getId(), jdbc.queryForObject("SELECT parent_job_id FROM jobs WHERE id = ?",
            String.class, childJob.get().getID().getId()));
   }

   @Test
   public void failingTaskFailsNotifiedJobs() {
      final IllegalStateException failure = new IllegalStateException("bg-failure");
      IAkimbiTask task = jobManager.createTask(new Runnable() {
         @Override
         public void run() {
            throw failure;
         }
      });
      // Passing false waits without rethrowing; the later call with no argument is the one
      // expected to rethrow.
      task.WaitTillDone(false);
      // a job registered after the end is notified at once
      IJob job = jobManager.createJob(TaskOperation.VAPP_DEPLOY, newVapp());
      task.AddJobNotify(job);
      IJob found = CJob.findJob(job.getID(), true);
      assertEquals(JobStatus.STATUS_FAILURE, found.getStatus());
      // The exception's message is expected to become the job's error message.
      assertEquals("bg-failure", found.getPartialTaskSpec().getError().getMessage());
      try {
         task.WaitTillDone();
         fail("the task's failure was not rethrown");
      } catch (IllegalStateException e) {
         // assertSame, not equals: the very exception thrown inside run must reach the thread that
         // waits.
         assertSame(failure, e);
      }
   }
}
