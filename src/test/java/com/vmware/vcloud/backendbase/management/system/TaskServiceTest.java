/*
 * Drives TaskServiceInt end to end with a RecordingExecutor registered for guest reboot and
 * shutdown. Tasks are created busy or plain and run with runTaskNow, and their outcome is read
 * back from the CJob, the TaskDao row and BusyObjectService. A successful run is expected to leave
 * the job successful, the task row deleted and the owner no longer busy, while an executor
 * exception fails the job with its message. Other tests pin the refusals at creation and
 * registration, a user's operation limit in an organization, resuming an activity that waits on a
 * blocked-task event, and the service's entry in the Quartz scheduler context. Each test runs
 * under the system security context.
 */
package com.vmware.vcloud.backendbase.management.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.OperationLimitsExceededException;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.AbstractActivity;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.ClientActivityState;

/**
 * The task service: tasks created (busy or not), run through TaskActivity on the
 * "pausableActivityTemplate", completion recorded on the job; the refusals.
 */
public class TaskServiceTest {

   /** Runs the tasks of this test; the parameter "fail" makes it throw. */
   static final class RecordingExecutor implements TaskExecutor {
      /**
       * These fields are volatile because the executor runs on a task thread, while the test reads
       * them after the task's future completes.
       */
      volatile BaseObjectId user;
      volatile Map<String, Object> options;
      volatile EntityRef task;

      @Override
      public void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) {
         this.task = task;
         this.options = options;
         // The user is taken from the security context present during execution, which lets a test
         // check whose identity the task ran under.
         this.user = securityManager.getSecurityContext().getUserId();
         // The "fail" option turns into an IllegalStateException whose message the failed job's
         // error is expected to carry verbatim.
         if (options.containsKey("fail")) {
            throw new IllegalStateException((String) options.get("fail"));
         }
      }

      @Override
      public void abortTask(EntityRef task, Map<String, Object> options, boolean retriable) {
      }
   }

   /** Waits for its job's blocked-task event, then finishes with the event's message. */
   static class WaitingActivity extends AbstractActivity<String> {
      @Override
      protected Class<? extends AbstractToolkitActivity.BasePhase> getInitialPhase() {
         return BlockPhase.class;
      }

      class BlockPhase extends AbstractToolkitActivity.BasePhase {
         BlockPhase() {
            super(WaitingActivity.this);
         }

         @Override
         public ActivityPhase invoke() {
            // The future is keyed by the activity's handle, which is the job URI given in
            // ClientActivityState. It is registered with the task service through its
            // BlockedTaskEvent.Emitter view, and the test expects resumeTask on that task to
            // complete it.
            BlockedTaskFuture future = new BlockedTaskFuture(getActivityExecutionState().getHandle());
            ((BlockedTaskEvent.Emitter) taskService).register(future);
            // The activity waits until the supervised future completes and then moves to
            // ReleasedPhase, which finds the future again under the key "blocked".
            return waitFor(ReleasedPhase.class, newSingletonMap("blocked", future));
         }
      }

      class ReleasedPhase extends AbstractToolkitActivity.BasePhase {
         ReleasedPhase() {
            super(WaitingActivity.this);
         }

         @Override
         public ActivityPhase invoke() {
            BlockedTaskFuture future = (BlockedTaskFuture) getSupervisedFutures().get("blocked");
            // The future is already done at this point, so get returns at once; the message given
            // to resumeTask, "go on" in the test, becomes the activity result.
            return finish(future.get().getMessage());
         }
      }
   }

   /**
    * One instance is shared by all tests, so its fields hold whatever the most recent run
    * recorded.
    */
   private static final RecordingExecutor executor = new RecordingExecutor();
   private static ISecurityManager securityManager;
   private static TaskServiceInt taskService;
   private static TaskDao taskDao;
   private static BusyObjectService busyObjectService;
   private static ApplicationContext context;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      taskService = context.getBean("taskService", TaskServiceInt.class);
      taskDao = context.getBean("taskDao", TaskDao.class);
      busyObjectService = context.getBean("busyObjectService", BusyObjectService.class);
      // VAPP_RESET is left without an executor here, and the refusals test depends on that.
      taskService.registerTaskExecutor(executor,
            Arrays.asList(TaskOperation.VAPP_REBOOT_GUEST, TaskOperation.VAPP_SHUTDOWN_GUEST));
   }

   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   @After
   public void clearContext() {
      securityManager.clearSecurityContext();
   }

   private static EntityRef newVm() {
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vm", "ts-" + System.nanoTime());
   }

   /**
    * The commit writes the task row and the busy mark before the test reads or runs them. The
    * rollback in finally only takes effect when the commit was not reached.
    */
   private static EntityRef createBusyTask(TaskSpecInt spec, EntityRef busy) {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         EntityRef taskRef = taskService.createBusyTask(spec, busy);
         conversation.commitTransaction();
         return taskRef;
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   @Test
   public void busyTaskRunsAsItsUserAndCompletes() throws Exception {
      EntityRef vm = newVm();
      TaskSpecInt spec = new TaskSpecInt(TaskOperation.VAPP_REBOOT_GUEST, "a parameter");
      spec.setOwner(vm);
      EntityRef taskRef = createBusyTask(spec, vm);
      assertEquals("com.vmware.vcloud.entity.task", taskRef.getType());
      // createBusyTask writes the task owner into the spec object the caller passed in.
      assertEquals(TaskModel.TaskOwner.TASK_SERVICE, spec.getTaskOwner());
      TaskModel task = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
      // The task ref's id is the job id, so the task row is found through
      // BaseObjectId.from(taskRef).
      assertNotNull("the task ref carries the job id", task);
      assertEquals(TaskStatus.PENDING, task.getStatus());
      assertTrue(busyObjectService.isBusy(vm));
      assertEquals(JobStatus.STATUS_PROGRESS, CJob.findJob(BaseObjectId.from(taskRef)).getStatus());

      // The caller's context is cleared before the run, yet the executor still sees SYS_USER_ID.
      // The task therefore runs as the user recorded when it was created, not as whoever calls
      // runTaskNow.
      securityManager.clearSecurityContext();
      URI result = taskService.runTaskNow(taskRef).get(30, TimeUnit.SECONDS);

      assertEquals(BaseObjectId.from(taskRef).toURI(), result);
      assertEquals(Constants.SYS_USER_ID, executor.user);
      // The spec's constructor parameter reaches the executor under DEFAULT_PARAM, and the
      // creating organization reaches it under ORG_ID_PARAM; that organization is the system one
      // here.
      assertEquals("a parameter", executor.options.get(TaskSpecInt.DEFAULT_PARAM));
      assertEquals(Constants.SYS_ORG_ID.getId(), executor.options.get(TaskSpecInt.ORG_ID_PARAM));
      assertEquals(taskRef.getId(), executor.task.getId());
      assertEquals(JobStatus.STATUS_SUCCESS, CJob.findJob(BaseObjectId.from(taskRef), true).getStatus());
      // After success, the task row is deleted and the busy mark on the owner is released.
      assertNull("the completed task's row is gone", taskDao.findTaskForJob(BaseObjectId.from(taskRef)));
      assertFalse(busyObjectService.isBusy(vm));
   }

   @Test
   public void failingExecutorFailsTheJob() throws Exception {
      TaskSpecInt spec = new TaskSpecInt(TaskOperation.VAPP_SHUTDOWN_GUEST);
      // The key "fail" shows up in the options map the executor receives, which makes
      // RecordingExecutor throw.
      spec.setParam("fail", "guest tools missing");
      spec.setOwner(newVm());
      EntityRef taskRef = taskService.createTask(spec);
      try {
         taskService.runTaskNow(taskRef).get(30, TimeUnit.SECONDS);
         fail("a failed task's future gave a result");
      } catch (ExecutionException e) {
         // The future wraps the executor's own exception, so its cause is the
         // IllegalStateException thrown in executeTask.
         assertTrue(e.getCause() instanceof IllegalStateException);
      }
      CJob job = CJob.findJob(BaseObjectId.from(taskRef), true);
      assertEquals(JobStatus.STATUS_FAILURE, job.getStatus());
      assertEquals("guest tools missing", job.getPartialTaskSpec().getError().getMessage());
      assertNull(taskDao.findTaskForJob(BaseObjectId.from(taskRef)));
   }

   @Test
   public void refusals() {
      // This class registers no executor for VAPP_RESET, so creating a task for it must fail.
      TaskSpecInt noExecutor = new TaskSpecInt(TaskOperation.VAPP_RESET);
      noExecutor.setOwner(newVm());
      try {
         taskService.createTask(noExecutor);
         fail("a task with no executor was created");
      } catch (SystemServiceException expected) {
      }
      // The no-argument spec carries no operation, which createTask also refuses.
      TaskSpecInt noOperation = new TaskSpecInt();
      noOperation.setOwner(newVm());
      try {
         taskService.createTask(noOperation);
         fail("a task with no operation was created");
      } catch (SystemServiceException expected) {
      }
      try {
         // An operation can have only one executor; the rejected registration must leave the first
         // one in place, as the assertSame below checks.
         taskService.registerTaskExecutor(new RecordingExecutor(), Collections.singleton(TaskOperation.VAPP_REBOOT_GUEST));
         fail("a second executor was registered for an operation");
      } catch (SystemServiceException expected) {
      }
      assertSame(executor, taskService.getTaskExecutor(TaskOperation.VAPP_REBOOT_GUEST));
   }

   @Test
   public void userLimitRefusesTheNextTask() {
      OrgSpec orgSpec = new OrgSpec();
      orgSpec.setName("ts-limits-" + System.nanoTime());
      // With a limit of 1 per user and 5 per organization, one running task fills the user's
      // quota. The second task is then refused under the user limit message, because the
      // organization's count of 2 stays within 5.
      orgSpec.setOpsPerUserLimit(1);
      orgSpec.setOpsPerOrgLimit(5);
      IOrganization org = securityManager.CreateOrganization(orgSpec);
      EntityRef orgRef = new EntityRef(org.getOrganizationId().getId(), "com.vmware.vcloud.entity.org", org.getName());
      IOrganizationUser user = securityManager.createUser(org.getOrganizationId(), "limited-" + System.nanoTime(),
            "Passw0rd!", new HibernateRoleDao().findRoleByName("vApp User").getRoleId());
      EntityRef userRef = new EntityRef(user.getMemberId().getId(), "com.vmware.vcloud.entity.user", "limited");

      TaskSpecInt first = new TaskSpecInt(TaskOperation.VAPP_REBOOT_GUEST);
      first.setOwner(newVm());
      first.setOrg(orgRef);
      first.setUser(userRef);
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         // The first task is never run; its row is switched to RUNNING so the limit check sees an
         // operation in progress for this user.
         TaskModel running = taskDao.findTaskForJob(BaseObjectId.from(taskService.createTask(first)));
         running.setStatus(TaskStatus.RUNNING);
         taskDao.update(running);
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }

      TaskSpecInt second = new TaskSpecInt(TaskOperation.VAPP_REBOOT_GUEST);
      second.setOwner(newVm());
      second.setOrg(orgRef);
      second.setUser(userRef);
      try {
         taskService.createTask(second);
         fail("the user's operation limit was not applied");
      } catch (OperationLimitsExceededException e) {
         assertEquals(MessageId.USER_OPERATION_LIMITS_EXCEEDED, e.getMessageId());
      }
   }

   @Test
   public void waitingPhaseGoesOnWhenItsTaskIsResumed() throws Exception {
      // No task is created for this ref; only its id matters, because it yields the job URI that
      // both the activity handle and resumeTask resolve to.
      EntityRef taskRef = new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.task", "ts-wait");
      URI jobURI = BaseObjectId.from(taskRef).toURI();
      Future<String> result = context.getBean("pausableActivityTemplate", ActivityTemplate.class)
            .run(WaitingActivity.class, new ClientActivityState(jobURI, jobURI));
      // The pause lets the activity reach BlockPhase and register its future; without it,
      // resumeTask could run before the future exists, and get would then time out.
      Thread.sleep(200);
      assertFalse(result.isDone());
      taskService.resumeTask(taskRef, "go on");
      assertEquals("go on", result.get(30, TimeUnit.SECONDS));
   }

   @Test
   public void serviceIsInTheSharedSchedulerContext() throws Exception {
      Scheduler scheduler = context.getBean("scheduler", Scheduler.class);
      // Scheduler context entries are keyed by class name, and the TaskServiceInt entry is
      // expected to be a TaskServiceImpl.
      assertTrue(scheduler.getContext().get(TaskServiceInt.class.getName()) instanceof TaskServiceImpl);
      assertNotNull(scheduler.getContext().get(BusyObjectService.class.getName()));
   }
}
