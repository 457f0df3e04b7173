/*
 * Tests custom job logs that an outside service creates and updates through the task service.
 * Before all tests, localized operation templates are registered under a service name made unique
 * by nanoTime, so rendered operation texts can be checked exactly. Each test runs under the system
 * security context, set before and cleared after every test, which newLog needs to read the
 * logged-in member. The tests cover creating and finishing a localized log with its audit event,
 * recording a log under an org member, and the cases the service refuses.
 */
package com.vmware.vcloud.backendbase.management.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.SecurityFixture;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.api.presentation.service.TaskService;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Custom job logs that external services keep through the task service.
 */
public class CustomJobLogTest {

   private static ISecurityManager securityManager;
   private static TaskService taskService;
   private static String serviceName;

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      taskService = context.getBean("taskService", TaskService.class);
      // Unique per run, so the templates registered below belong to this test class only.
      serviceName = "com.example.backup" + System.nanoTime();
      Map<String, String> resources = new HashMap<String, String>();
      // A running log's operation comes from JOB_CUSTOM_PROGRESS and a finished one from
      // JOB_CUSTOM; for a VM named "cj-1" the tests expect "Backing up cj-1" and then "Backed up
      // cj-1 (Virtual Machine)".
      resources.put("JOB_CUSTOM_PROGRESS", "Backing up {resourceName}");
      resources.put("JOB_CUSTOM", "Backed up {resourceName} ({resourceType})");
      // Templates are registered under the default locale's string form, for example "en_US".
      context.getBean("localizationResourceManager", LocalizationResourceManager.class)
            .addlocalizationResource(serviceName, Locale.getDefault().toString(), resources);
   }

   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   @After
   public void clearContext() {
      securityManager.clearSecurityContext();
   }

   /**
    * Builds a running JOB_CUSTOM log owned by the given entity, in the system org, naming the
    * logged-in member; callers then replace whichever field a case needs.
    */
   private static TaskSpec newLog(String service, EntityRef owner) {
      TaskSpec spec = new TaskSpec(null, TaskStatus.RUNNING, owner);
      spec.setServiceName(service);
      spec.setOperationName("JOB_CUSTOM");
      spec.setOrganization(new EntityRef(Constants.SYS_ORG_ID.getId(), "com.vmware.vcloud.entity.org", null));
      BaseObjectId memberId = securityManager.getSecurityContext().getLoginMemberId();
      spec.setOrgMember(new EntityRef(memberId.getId(), "com.vmware.vcloud.entity.user", null));
      return spec;
   }

   /**
    * The VM ID is freshly generated and not stored anywhere, and the name is unique per call so
    * each rendered text can be checked exactly.
    */
   private static EntityRef newVm() {
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vm", "cj-" + System.nanoTime());
   }

   @Test
   public void createAndUpdateLocalizedJobLog() throws Exception {
      EntityRef vm = newVm();
      TaskSpec created = taskService.createJobLog(newLog(serviceName, vm));
      assertEquals(TaskStatus.RUNNING, created.getStatus());
      assertEquals("Backing up " + vm.getName(), created.getOperation());
      assertEquals(serviceName, created.getServiceName());
      // Even though the spec names the logged-in member, the created log is expected to record the
      // system user.
      assertEquals(Constants.SYS_USER_ID.getId(), created.getUser().getId());
      assertNotNull(created.getEntityRef().getId());

      // The update names the created log by its entity reference and moves it to success with full
      // progress.
      TaskSpec update = new TaskSpec(created.getEntityRef(), TaskStatus.SUCCESS, vm);
      update.setServiceName(serviceName);
      update.setOperationName("JOB_CUSTOM");
      update.setProgress(100);
      TaskSpec updated = taskService.updateJobLog(update);
      assertEquals(TaskStatus.SUCCESS, updated.getStatus());
      assertEquals("Backed up " + vm.getName() + " (Virtual Machine)", updated.getOperation());
      // The stored job must reflect the update: success status and progress 100.
      CJob job = CJob.findJob(BaseObjectId.from(created.getEntityRef()), true);
      assertEquals(JobStatus.STATUS_SUCCESS, job.getStatus());
      assertEquals(Integer.valueOf(100), job.getProgress());
      // Completing the log must write a task completion audit event for its entity ID with the
      // expected description.
      assertEquals("Task completed: Custom task", new JdbcTemplate(TestProgram.start().getBean("dataSource", DataSource.class))
            .queryForObject("SELECT description FROM audit_event WHERE event_type = 'com/vmware/vcloud/event/task/complete'"
                  + " AND entity_id = ?", String.class, created.getEntityRef().getId()));
   }

   @Test
   public void jobLogOfAnOrgMemberIsRecordedAsTheMembers() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser ann = SecurityFixture.createUser(securityManager, org, "ann", SecurityFixture.VAPP_USER_ROLE_ID);
      TaskSpec spec = newLog(serviceName, newVm());
      // Org and member replace the system defaults; the reference holds the organization member
      // ID, but the log is expected to record the user's member ID and the org's name.
      spec.setOrganization(new EntityRef(org.getOrganizationId().getId(), "com.vmware.vcloud.entity.org", null));
      spec.setOrgMember(new EntityRef(ann.getOrganizationMemberId().getId(), "com.vmware.vcloud.entity.user", null));
      TaskSpec created = taskService.createJobLog(spec);
      assertEquals(ann.getMemberId().getId(), created.getUser().getId());
      assertEquals(org.getName(), created.getOrganization().getName());
   }

   @Test
   public void refusals() {
      // This service name is refused with INVALID_SERVICE_NAME.
      try {
         taskService.createJobLog(newLog("com.vmware.vcloud.backup", newVm()));
         fail("a reserved service name was taken");
      } catch (BadRequestException e) {
         assertEquals(MessageId.INVALID_SERVICE_NAME, e.getMessageId());
      }
      try {
         // A task cannot own a job log: INVALID_OWNER_TASK.
         EntityRef task = new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.task", "t");
         taskService.createJobLog(newLog(serviceName, task));
         fail("a task became the owner of a job log");
      } catch (BadRequestException e) {
         assertEquals(MessageId.INVALID_OWNER_TASK, e.getMessageId());
      }
      // Without an org member the log is refused with INVALID_TASK_USER_NULL.
      TaskSpec noMember = newLog(serviceName, newVm());
      noMember.setOrgMember(null);
      try {
         taskService.createJobLog(noMember);
         fail("a job log without user was created");
      } catch (BadRequestException e) {
         assertEquals(MessageId.INVALID_TASK_USER_NULL, e.getMessageId());
      }
      // A generated org ID names no organization, so this case gives ResourceNotFoundException
      // rather than a bad request.
      TaskSpec unknownOrg = newLog(serviceName, newVm());
      unknownOrg.setOrganization(new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.org", null));
      try {
         taskService.createJobLog(unknownOrg);
         fail("a job log of an unknown organization was created");
      } catch (ResourceNotFoundException expected) {
      }

      // A log created already finished cannot be set back to running: INVALID_TASK_STATUS, and the
      // stored job stays at success.
      TaskSpec done = newLog(serviceName, newVm());
      done.setStatus(TaskStatus.SUCCESS);
      TaskSpec created = taskService.createJobLog(done);
      TaskSpec reopen = new TaskSpec(created.getEntityRef(), TaskStatus.RUNNING, null);
      reopen.setServiceName(serviceName);
      reopen.setOperationName("JOB_CUSTOM");
      try {
         taskService.updateJobLog(reopen);
         fail("a finished job log was reopened");
      } catch (BadRequestException e) {
         assertEquals(MessageId.INVALID_TASK_STATUS, e.getMessageId());
      }
      assertEquals(JobStatus.STATUS_SUCCESS, CJob.findJob(BaseObjectId.from(created.getEntityRef()), true).getStatus());
   }
}
