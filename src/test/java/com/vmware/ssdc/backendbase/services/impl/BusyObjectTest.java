/*
 * Checks BusyObjectService, which records that a task holds entities busy, together with
 * TaskServiceInt's validation that refuses busy entities. Each test runs in the system security
 * context inside a transaction begun before it and rolled back after it, so marks a test does not
 * commit disappear. Tasks are created for VAPP_RESUME, whose registered executor does nothing, so
 * tasks never release their marks on their own. Tests commit explicitly where later reads must see
 * the marks. Entities get fresh generated ids, so committed rows never clash between tests.
 */
package com.vmware.ssdc.backendbase.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.BusyEntityException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.ReferenceNotFoundException;
import com.vmware.vcloud.backendbase.management.system.TaskExecutor;
import com.vmware.vcloud.backendbase.management.system.TaskServiceInt;
import com.vmware.vcloud.backendbase.management.system.TaskSpecInt;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Busy marks that tasks hold on entities.
 */
public class BusyObjectTest {

   private static ISecurityManager securityManager;
   private static TaskServiceInt taskService;
   private static BusyObjectService busyObjectService;

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      taskService = context.getBean("taskService", TaskServiceInt.class);
      busyObjectService = context.getBean("busyObjectService", BusyObjectService.class);
      // The no-op executor covers VAPP_RESUME, the only operation the tests create tasks for.
      taskService.registerTaskExecutor(new TaskExecutor() {
         @Override
         public void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) {
         }

         @Override
         public void abortTask(EntityRef task, Map<String, Object> options, boolean retriable) {
         }
      }, Collections.singleton(TaskOperation.VAPP_RESUME));
   }

   @Before
   public void beginInSystemContext() {
      securityManager.setSystemSecurityContext();
      ConversationFactory.getConversation().beginTransaction();
   }

   @After
   public void rollBack() {
      // rollBackTransactionIfActive copes with tests that have already committed or left no
      // transaction open.
      ConversationFactory.getConversation().rollBackTransactionIfActive();
      securityManager.clearSecurityContext();
   }

   private static EntityRef newVm() {
      // The name includes nanoTime, so each VM ref also has a distinct name.
      return new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.vm", "bo-" + System.nanoTime());
   }

   private static EntityRef newTask(EntityRef owner) {
      // The task's owner is the VM that the tests then mark busy for it.
      TaskSpecInt spec = new TaskSpecInt(TaskOperation.VAPP_RESUME);
      spec.setOwner(owner);
      return taskService.createTask(spec);
   }

   @Test
   public void setQueryAndUnsetBusy() {
      EntityRef vm = newVm();
      EntityRef disk = new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.disk", "bo-disk");
      EntityRef task = newTask(vm);
      busyObjectService.testAndSetBusy(Arrays.asList(vm, disk), task);
      Conversation conversation = ConversationFactory.getConversation();
      // Commits so the marks are stored before the reads below.
      conversation.commitTransaction();
      assertTrue(busyObjectService.isBusy(vm));
      // The returned refs carry a null name, so the expected set is built from id and type alone.
      assertEquals(new HashSet<EntityRef>(Arrays.asList(new EntityRef(vm.getId(), vm.getType(), null),
            new EntityRef(disk.getId(), disk.getType(), null))), busyObjectService.getBusyEntitiesForTask(task));
      assertEquals(Collections.singleton(task),
            busyObjectService.getTasksForBusyEntities(Arrays.asList(vm, disk)));

      conversation.beginTransaction();
      // Releases only the VM. Validation then passes for it, and a second unsetBusy on the already
      // free VM does not throw.
      busyObjectService.unsetBusy(vm);
      assertFalse(busyObjectService.isBusy(vm));
      taskService.validateForBusyEntity(Collections.singleton(vm));
      busyObjectService.unsetBusy(vm);
      conversation.commitTransaction();
      // The disk stays busy, because unsetting the VM released nothing else.
      assertTrue(busyObjectService.isBusy(disk));

      // the task's completion releases the rest, in a conversation of its own
      ConversationFactory.clearThreadLocal();
      conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      // Releases every entity still held by the task, here the disk.
      busyObjectService.unsetBusyForTask(task);
      conversation.commitTransaction();
      assertFalse(busyObjectService.isBusy(disk));
   }

   @Test
   public void busyEntityIsRefused() {
      EntityRef vm = newVm();
      // The mark is not committed, but it is visible within this test's own transaction.
      busyObjectService.testAndSetBusy(vm, newTask(vm));
      try {
         taskService.validateForBusyEntity(Collections.singleton(vm));
         fail("a busy entity passed validation");
      } catch (BusyEntityException e) {
         assertEquals(MessageId.ENTITY_IS_BUSY, e.getMessageId());
      }
      try {
         // testAndSetBusy refuses an entity that is already busy, with the same message id that
         // validation uses.
         busyObjectService.testAndSetBusy(vm, newTask(vm));
         fail("an entity was marked busy twice");
      } catch (BusyEntityException e) {
         assertEquals(MessageId.ENTITY_IS_BUSY, e.getMessageId());
      }
   }

   @Test
   public void badInputIsRefused() {
      try {
         // A task ref with a generated id names no existing task, so no mark is made and
         // ReferenceNotFoundException is raised.
         busyObjectService.testAndSetBusy(newVm(),
               new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.task", null));
         fail("an unknown task marked an entity busy");
      } catch (ReferenceNotFoundException expected) {
      }
      try {
         // An entity type the service does not know is refused with IllegalArgumentException
         // rather than reported as not busy.
         busyObjectService.isBusy(new EntityRef(BaseObjectId.generate().getId(), "com.vmware.vcloud.entity.blueprint", null));
         fail("an entity of an unknown type was looked up");
      } catch (IllegalArgumentException expected) {
      }
   }
}
