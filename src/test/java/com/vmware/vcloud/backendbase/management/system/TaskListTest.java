/*
 * Creates busy tasks for VAPP_RESET, whose IDLE executor does nothing, and checks the public
 * TaskService views of them under the system security context. These views are cancelling, the
 * list queries by target, organization, system and busy entity, and reading one task with its
 * parameters. Tasks are made through TaskServiceInt inside a committed Conversation transaction;
 * it is the same "taskService" bean looked up under its second interface. Each test uses a fresh
 * VM ref, so the filters by target or busy entity match only that test's task.
 */
package com.vmware.vcloud.backendbase.management.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.api.presentation.service.TaskService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Cancelling, listing and reading tasks through the secured task service.
 */
public class TaskListTest {

   /** Never run: the tasks of this test stay pending. */
   private static final TaskExecutor IDLE = new TaskExecutor() {
      @Override
      public void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) {
      }

      @Override
      public void abortTask(EntityRef task, Map<String, Object> options, boolean retriable) {
      }
   };

   private static ISecurityManager securityManager;
   private static TaskServiceInt taskServiceInt;
   private static TaskService taskService;

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      taskServiceInt = context.getBean("taskService", TaskServiceInt.class);
      taskService = context.getBean("taskService", TaskService.class);
      // createTask refuses an operation that has no executor (see TaskServiceTest.refusals), so
      // VAPP_RESET needs one before any task of it can be created here.
      taskServiceInt.registerTaskExecutor(IDLE, Collections.singleton(TaskOperation.VAPP_RESET));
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
      // The random id and the nanoTime-based name make every call return a VM that no earlier task
      // refers to.
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vm", "tl-" + System.nanoTime());
   }

   /**
    * The param, possibly null, becomes the task's default parameter, and the VM is marked busy by
    * the created task. rollBackTransactionIfActive in finally only undoes work when the commit was
    * not reached, for example when createBusyTask throws.
    */
   private static EntityRef createBusyTask(EntityRef vm, Object param) {
      TaskSpecInt spec = new TaskSpecInt(TaskOperation.VAPP_RESET, param);
      spec.setOwner(vm);
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         EntityRef taskRef = taskServiceInt.createBusyTask(spec, vm);
         conversation.commitTransaction();
         return taskRef;
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Keeps list order, so the assertions can compare exact singleton lists as well as test
    * membership.
    */
   private static List<String> ids(List<TaskSpec> tasks) {
      List<String> ids = new ArrayList<String>();
      for (TaskSpec task : tasks) {
         ids.add(task.getEntityRef().getId());
      }
      return ids;
   }

   @Test
   public void cancelTask() {
      EntityRef vm = newVm();
      EntityRef taskRef = createBusyTask(vm, null);
      // A running task can be cancelled: the call returns true and sets the cancel-requested flag,
      // which findJob(..., true) reads back from the job's task spec.
      assertTrue(taskService.cancelTask(taskRef));
      assertTrue(CJob.findJob(BaseObjectId.from(taskRef), true).getTaskSpec().isCancelRequested());

      // Finishing the job as successful makes a second cancel return false instead of throwing.
      CJob.findJob(BaseObjectId.from(taskRef)).Success();
      assertFalse("a finished task cannot be cancelled", taskService.cancelTask(taskRef));
      try {
         // An id with no task behind it throws ResourceNotFoundException rather than returning
         // false.
         taskService.cancelTask(new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.task", null));
         fail("an unknown task was cancelled");
      } catch (ResourceNotFoundException expected) {
      }
   }

   @Test
   public void listTasks() {
      EntityRef vm = newVm();
      EntityRef taskRef = createBusyTask(vm, null);
      // The task was created under the system context, so it is expected among the user tasks of
      // the system organization.
      EntityRef sysOrg = new EntityRef(Constants.SYS_ORG_ID.getId(), "com.vmware.vcloud.entity.org", "System");

      TaskFilterParams byTarget = new TaskFilterParams();
      byTarget.setTarget(vm);
      List<TaskSpec> tasks = taskService.getTasks(byTarget);
      // Filtering by a fresh target gives exactly this one task, and the full spec lists the VM as
      // its busy entity.
      assertEquals(Collections.singletonList(taskRef.getId()), ids(tasks));
      assertEquals(Collections.singletonList(vm), new ArrayList<EntityRef>(tasks.get(0).getBusyEntities()));
      // The system administrator is expected to be allowed the "task-view" operation on the task.
      assertTrue(tasks.get(0).getAllowedOperations().contains("task-view"));

      // The partial listing selects the same tasks as the full one but leaves busy entities unset.
      List<TaskSpec> partial = taskService.getPartiallyPopulatedTasks(byTarget);
      assertEquals(Collections.singletonList(taskRef.getId()), ids(partial));
      assertNull("a partial spec has no busy entities", partial.get(0).getBusyEntities());

      TaskFilterParams userTasks = new TaskFilterParams();
      userTasks.setOrgRef(sysOrg);
      assertTrue(ids(taskService.getPartiallyPopulatedUserTasks(userTasks)).contains(taskRef.getId()));
      try {
         // The test expects a NullPointerException when the filter carries no organization ref.
         taskService.getPartiallyPopulatedUserTasks(new TaskFilterParams());
         fail("user tasks were listed without an organization");
      } catch (NullPointerException expected) {
      }

      // Other tasks may exist, so this check and the org check above only test that this task is
      // included.
      assertTrue(ids(taskService.getSystemTasks()).contains(taskRef.getId()));
      assertEquals(Collections.singletonList(taskRef.getId()),
            ids(taskService.getTasksOfBusyEntities(Collections.singletonList(vm))));
      // A VM that no task refers to gives an empty list, not null.
      assertTrue(taskService.getTasksOfBusyEntities(Collections.singletonList(newVm())).isEmpty());
   }

   @Test
   public void readOneTask() {
      EntityRef vm = newVm();
      // The EntitySpec goes in as the task's default parameter; getParams returns it as an Object
      // and getSpecTaskParam returns it typed.
      EntitySpec param = new EntitySpec("tl-param", "a spec parameter");
      EntityRef taskRef = createBusyTask(vm, param);

      TaskSpec spec = taskService.getTaskSpec(taskRef);
      assertEquals(taskRef.getId(), spec.getEntityRef().getId());
      // The service reports a created busy task as RUNNING even though IDLE never runs it.
      assertEquals(TaskStatus.RUNNING, spec.getStatus());
      assertEquals(Collections.singletonList(vm), new ArrayList<EntityRef>(spec.getBusyEntities()));

      // The task target is the owner VM, compared by id and type only.
      EntityRef target = taskServiceInt.getTaskTarget(taskRef);
      assertEquals(vm.getId(), target.getId());
      assertEquals(vm.getType(), target.getType());

      assertEquals("tl-param", ((EntitySpec) taskService.getParams(taskRef)).getName());
      assertEquals("tl-param", taskService.getSpecTaskParam(taskRef).getName());
      EntityRef unknown = new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.task", null);
      // For a task that does not exist, the two parameter getters return null, while getTaskSpec
      // below throws.
      assertNull(taskService.getParams(unknown));
      assertNull(taskService.getSpecTaskParam(unknown));
      try {
         taskService.getTaskSpec(unknown);
         fail("an unknown task was read");
      } catch (ResourceNotFoundException expected) {
      }
   }
}
