/*
 * Exercises the scheduler controller MBean on the platform MBean server, and how the activity
 * executors deal with an activity that throws. A no-op executor is registered for
 * VAPP_UNDEPLOY_SUSPEND, so tasks of that operation succeed as soon as they run and their outcome
 * depends only on scheduling. One test puts the controller in standby, runs a task, and expects it
 * to stay in progress with its stored_activity row kept until resume lets it finish and removes
 * the row. The other runs BrokenActivity against a task's job URI and expects the job to fail with
 * the thrown message and the task row to be gone. Every test runs under the system security
 * context.
 */
package com.vmware.vcloud.backendbase.management.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.AbstractActivity;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.ClientActivityState;

/**
 * Standby and resume of task processing through the scheduler controller exported to JMX, and
 * the task record cleaner hook of the activity executors.
 */
public class StandbyTest {

   /** An activity for a task's job that fails in its first phase. */
   static class BrokenActivity extends AbstractActivity<URI> {
      /**
       * The activity starts in BrokenPhase, so it fails before any other phase runs.
       */
      @Override
      protected Class<? extends AbstractToolkitActivity.BasePhase> getInitialPhase() {
         return BrokenPhase.class;
      }

      class BrokenPhase extends AbstractToolkitActivity.BasePhase {
         BrokenPhase() {
            // The phase is an inner class bound to the enclosing activity instance, which the base
            // phase constructor needs.
            super(BrokenActivity.this);
         }

         @Override
         public ActivityPhase invoke() {
            // The cleaner test looks for this text inside the failed job's error message.
            throw new IllegalStateException("sb-broken");
         }
      }
   }

   /**
    * Built once through name(), because the ObjectName constructor throws a checked exception that
    * a static field initializer cannot propagate.
    */
   private static final ObjectName CONTROLLER = name("com.vmware.vcloud:name=SchedulerController");

   private static ISecurityManager securityManager;
   private static TaskServiceInt taskService;
   private static TaskDao taskDao;
   private static ActivityTemplate pausableActivityTemplate;
   private static JdbcTemplate jdbc;
   /**
    * The platform MBean server is where the controller is expected to be registered; the JMX calls
    * below fail if it is not there.
    */
   private static MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();

   private static ObjectName name(String name) {
      try {
         return new ObjectName(name);
      } catch (Exception e) {
         throw new IllegalArgumentException(e);
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      taskService = context.getBean("taskService", TaskServiceInt.class);
      taskDao = context.getBean("taskDao", TaskDao.class);
      pausableActivityTemplate = context.getBean("pausableActivityTemplate", ActivityTemplate.class);
      jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
      // Both methods do nothing, so executing a task of this operation finishes at once and the
      // job should then report success.
      taskService.registerTaskExecutor(new TaskExecutor() {
         @Override
         public void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) {
         }

         @Override
         public void abortTask(EntityRef task, Map<String, Object> options, boolean retriable) {
         }
      }, Collections.singleton(TaskOperation.VAPP_UNDEPLOY_SUSPEND));
   }

   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   @After
   public void clearContext() {
      securityManager.clearSecurityContext();
   }

   private static EntityRef newTask() {
      TaskSpecInt spec = new TaskSpecInt(TaskOperation.VAPP_UNDEPLOY_SUSPEND);
      // A random id and a nanoTime-based name keep each test's owner VM distinct from earlier
      // runs.
      spec.setOwner(new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vm", "sb-" + System.nanoTime()));
      return taskService.createTask(spec);
   }

   @Test
   public void standbyHoldsTasksUntilResume() throws Exception {
      EntityRef taskRef = newTask();
      Future<URI> result;
      // Standby is entered before runTaskNow, so the task is submitted while the controller is
      // inactive.
      jmx.invoke(CONTROLLER, "standby", null, null);
      try {
         assertFalse((Boolean) jmx.getAttribute(CONTROLLER, "Active"));
         // A second standby call is expected to be accepted and to leave the controller inactive.
         jmx.invoke(CONTROLLER, "standby", null, null);
         result = taskService.runTaskNow(taskRef);
         // The 300 ms pause only gives a wrongly started task time to finish; it cannot detect a
         // task that would start later than that.
         Thread.sleep(300);
         assertFalse("a task ran in standby", result.isDone());
         // While on hold the activity is expected to be persisted, and its stored_activity row is
         // keyed by the job URI string.
         assertEquals(Integer.valueOf(1), jdbc.queryForObject(
               "SELECT count(*) FROM stored_activity WHERE handle = ?", Integer.class, BaseObjectId.from(taskRef).toURI().toString()));
         assertEquals(JobStatus.STATUS_PROGRESS, CJob.findJob(BaseObjectId.from(taskRef), true).getStatus());
      } finally {
         // Resume sits in finally so a failed assertion does not leave the shared scheduler in
         // standby for the tests that follow.
         jmx.invoke(CONTROLLER, "resume", null, null);
      }
      assertTrue((Boolean) jmx.getAttribute(CONTROLLER, "Active"));
      // Once resumed, the held future completes with the job URI within the 30 second bound.
      assertEquals(BaseObjectId.from(taskRef).toURI(), result.get(30, TimeUnit.SECONDS));
      assertEquals(JobStatus.STATUS_SUCCESS, CJob.findJob(BaseObjectId.from(taskRef), true).getStatus());
      assertEquals(Integer.valueOf(0), jdbc.queryForObject(
            "SELECT count(*) FROM stored_activity WHERE handle = ?", Integer.class, BaseObjectId.from(taskRef).toURI().toString()));
      // JobCount is only checked to be readable as an Integer and non-negative.
      assertTrue((Integer) jmx.getAttribute(CONTROLLER, "JobCount") >= 0);
   }

   @Test
   public void cleanerEndsTheTaskOfABrokenActivity() throws Exception {
      EntityRef taskRef = newTask();
      // The job URI serves as both arguments of ClientActivityState, tying the activity to the
      // task's job.
      URI jobURI = BaseObjectId.from(taskRef).toURI();
      try {
         // The throwing phase makes get raise ExecutionException, which is swallowed; the
         // assertions after it check the job's final state.
         pausableActivityTemplate.run(BrokenActivity.class, new ClientActivityState(jobURI, jobURI)).get(30, TimeUnit.SECONDS);
      } catch (ExecutionException expected) {
      }
      CJob job = CJob.findJob(BaseObjectId.from(taskRef), true);
      assertEquals(JobStatus.STATUS_FAILURE, job.getStatus());
      assertTrue(job.getPartialTaskSpec().getError().getMessage(),
            job.getPartialTaskSpec().getError().getMessage().contains("sb-broken"));
      // The task row is expected to be deleted even though the activity failed.
      assertNull(taskDao.findTaskForJob(BaseObjectId.from(taskRef)));
   }
}
