/*
 * Checks job records against a running test context. Jobs are created through JobManagerInterface
 * and ended with IJob's Success, Failure, Abort and Update calls. They are then read back two
 * ways: through CJob.findJob, and straight from the jobs and last_jobs tables with a JdbcTemplate
 * over the context's DataSource. The beans are fetched once per class, and every test runs under
 * the system security context, which is set before each test and cleared after it. Each test makes
 * a vApp reference with a fresh id, so the last_jobs row and the task filters see only that test's
 * jobs.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;

/**
 * Activity-log records: jobs, their last_jobs row, the job collection and the task views.
 */
public class JobRecordTest {

   private static ApplicationContext context;
   private static JobManagerInterface jobManager;
   private static ISecurityManager securityManager;
   /**
    * Reads rows straight from the same DataSource the job manager writes to, so the tests can
    * check columns that IJob does not expose.
    */
   private static JdbcTemplate jdbc;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      jobManager = context.getBean("jobManager", JobManagerInterface.class);
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
   }

   /**
    * Job creation and lookups here need a security context, so each test starts with the system
    * one.
    */
   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   @After
   public void clearContext() {
      securityManager.clearSecurityContext();
   }

   /**
    * A freshly generated id makes the reference unique, so its last_jobs row and target filter
    * cannot match jobs from other tests or earlier runs.
    */
   private static EntityRef newVapp(String name) {
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vapp", name);
   }

   /**
    * queryForMap needs exactly one matching row, so these checks also prove the object has one
    * last_jobs row, not zero or several.
    */
   private static Map<String, Object> lastJob(EntityRef object) {
      return jdbc.queryForMap("SELECT job_id, status, stoptime FROM last_jobs WHERE object_id = ? AND object_type = ?",
            object.getId(), object.getType());
   }

   /**
    * Returns the raw parent and root job ids of one jobs row, so tests can check how jobs nest.
    */
   private static Map<String, Object> links(IJob job) {
      return jdbc.queryForMap("SELECT parent_job_id, root_job_id FROM jobs WHERE id = ?", job.getID().getId());
   }

   @Test
   public void jobLifecycleKeepsLastJobRow() {
      EntityRef vapp = newVapp("jr-vapp-" + System.nanoTime());
      IJob job = jobManager.createJob(TaskOperation.VAPP_DEPLOY, vapp);
      assertEquals(JobStatus.STATUS_PROGRESS, job.getStatus());
      // A job made outside any parent job is its own root.
      assertEquals(job.getID().getId(), links(job).get("root_job_id"));
      // While the job runs, its full operation text uses the starting form with the vApp name and
      // id; after Success the same job reads as running (see the check below).
      assertEquals("Starting Virtual Application " + vapp.getName() + "(" + vapp.getId() + ")",
            job.getOperationFull());
      Map<String, Object> row = lastJob(vapp);
      assertEquals(job.getID().getId(), row.get("job_id"));
      // A job in progress leaves stoptime empty in its last_jobs row.
      assertNull(row.get("stoptime"));

      job.Success();
      IJob found = CJob.findJob(job.getID(), true);
      assertEquals(JobStatus.STATUS_SUCCESS, found.getStatus());
      assertNotNull(found.getStopTime());
      assertEquals("Running Virtual Application " + vapp.getName() + "(" + vapp.getId() + ")",
            found.getOperationFull());
      row = lastJob(vapp);
      // The last_jobs row stores the status as its numeric value, so it is compared with
      // getValue().
      assertEquals(JobStatus.STATUS_SUCCESS.getValue(), row.get("status"));
      assertNotNull(row.get("stoptime"));

      // a newer job that fails, one that is aborted, one that is updated
      IJob failed = jobManager.createJob(TaskOperation.VAPP_DEPLOY, vapp);
      failed.Failure(new IllegalStateException("disk gone"));
      // A failed job maps to TaskStatus.ERROR in the task spec and carries an error.
      TaskSpec failedSpec = CJob.findJob(failed.getID(), true).getPartialTaskSpec();
      assertEquals(TaskStatus.ERROR, failedSpec.getStatus());
      assertNotNull(failedSpec.getError());
      // The newest job for the object replaces the previous one in last_jobs, even though that one
      // succeeded.
      assertEquals(failed.getID().getId(), lastJob(vapp).get("job_id"));

      IJob aborted = jobManager.createJob(TaskOperation.VAPP_DEPLOY, vapp);
      aborted.Abort("stopped by admin");
      IJob abortedFound = CJob.findJob(aborted.getID(), true);
      assertEquals(JobStatus.STATUS_ABORTED, abortedFound.getStatus());
      // The abort message comes back as the job's UI user message.
      assertEquals("stopped by admin", abortedFound.getUIUserMessage());

      IJob updated = jobManager.createJob(TaskOperation.VAPP_DEPLOY, vapp);
      updated.setProgress(40);
      updated.Update();
      // Update stores the progress that setProgress put on the job.
      assertEquals(Integer.valueOf(40), CJob.findJob(updated.getID(), true).getProgress());
      assertEquals(updated.getID().getId(), lastJob(vapp).get("job_id"));
      // Update does not end the job, so the last_jobs row still has no stop time.
      assertNull(lastJob(vapp).get("stoptime"));
      updated.Success();
   }

   @Test
   public void parentJobsNestAndJobLogsAreChildren() {
      EntityRef vapp = newVapp("jr-parent-" + System.nanoTime());
      IJob parent = jobManager.createParentJob(TaskOperation.VAPP_DEPLOY, vapp);
      IJob log;
      IJob child;
      try {
         // Made while the parent job is current, so the log and the next job are both recorded
         // under it.
         log = jobManager.addJobLog(TaskOperation.VAPP_POWER_OFF, vapp, false, new IllegalArgumentException("no power"));
         child = jobManager.createParentJob(TaskOperation.VAPP_RESET, vapp);
         // This call ends the child's scope, and the call in finally ends the parent's, so the
         // parent scope is closed even if a call above throws.
         jobManager.parentJobReturn();
      } finally {
         jobManager.parentJobReturn();
      }
      assertEquals(JobStatus.STATUS_FAILURE, log.getStatus());
      // A job log is written already finished, so its start and stop times are equal.
      assertEquals(log.getStartTime(), log.getStopTime());
      String parentId = parent.getID().getId();
      assertEquals(parentId, links(log).get("parent_job_id"));
      assertEquals(parentId, links(child).get("parent_job_id"));
      // A nested job gets its parent as its root too, while the parent (below) is its own root and
      // has no parent.
      assertEquals(parentId, links(child).get("root_job_id"));
      assertEquals(parentId, links(parent).get("root_job_id"));
      assertNull(links(parent).get("parent_job_id"));
      parent.Success();
      child.Success();
   }

   @Test
   public void collectionAndTaskViews() {
      EntityRef vapp = newVapp("jr-view-" + System.nanoTime());
      IJob job = jobManager.createJob(TaskOperation.VAPP_SUSPEND, vapp);
      TaskFilterParams filter = new TaskFilterParams();
      filter.setTarget(vapp);
      JobCollection jobs = new JobCollection();
      // getJobs fills the collection from the filter. The vApp is new, so filtering by target
      // finds exactly this one job.
      jobs.getJobs(filter);
      assertEquals(1, jobs.size());
      assertEquals(job.getID(), jobs.iterator().next().getID());

      // Adding the job's own task ref to the target filter still gives exactly one result.
      filter.setTaskRefs(Collections.singletonList(job.getEntityRef()));
      jobs.getJobs(filter);
      assertEquals(1, jobs.size());

      TaskSpec spec = jobs.iterator().next().getTaskSpec();
      assertEquals(job.getID().getId(), spec.getEntityRef().getId());
      // The task view uses the job's id with the task entity type, but takes its name from the
      // vApp.
      assertEquals("com.vmware.vcloud.entity.task", spec.getEntityRef().getType());
      assertEquals(vapp.getName(), spec.getEntityRef().getName());
      assertEquals(TaskStatus.RUNNING, spec.getStatus());
      assertEquals(vapp, spec.getOwner());
      assertEquals("Virtual Application", spec.getObjectTypeFull());
      // The operation text is also the assert message, so a failure shows the actual string.
      assertTrue(spec.getOperation(), spec.getOperation().startsWith("Suspending Virtual Application"));
      assertEquals("VAPP_SUSPEND", spec.getOperationName());
      assertNotNull(spec.getExpiryTime());
      assertTrue(spec.getBusyEntities().isEmpty());
      assertNull(spec.getStopTime());
      job.Success();
      // With no object reference, a finished suspend gives the short past-tense word.
      assertEquals("Suspended", JobString.getJobOperationString(null, JobStatus.STATUS_SUCCESS,
            TaskOperation.VAPP_SUSPEND));
      // An operation with no text of its own falls back to the generic busy word while in
      // progress.
      assertEquals("Busy", JobString.getJobOperationString(null, JobStatus.STATUS_PROGRESS,
            TaskOperation.UNKNOWN));
      // An LDAP sync on the system org gives a full sentence, not a single word.
      assertEquals("Synchronized System LDAP.", JobString.getJobOperationString(
            new EntityRef(Constants.SYS_ORG_ID.getId(), "com.vmware.vcloud.entity.org", "System"),
            JobStatus.STATUS_SUCCESS, TaskOperation.JOB_LDAP_SYNC));
   }
}
