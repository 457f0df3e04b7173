/*
 * Drives tasks of one operation through callout collaborations. Endpoints are bound to the
 * operation, and a task is created as the system and run. Each bound endpoint then gets a
 * collaboration that turns ACTIVE in order while the task waits in preprocess. Tests release
 * collaborations through the callout manager and check the executor calls recorded in executed,
 * the job status, and the notices that a JMS subscriber collects from topic "callout".
 * CalloutTimeoutPolicyTest reuses the static helpers and calls start and stop itself. start must
 * run before any helper, because it fills the static beans and registers the executor.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.sql.DataSource;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationProcessStatus;
import com.vmware.vcloud.backendbase.callout.CalloutManager;
import com.vmware.vcloud.backendbase.callout.dao.CalloutEndpointDao;
import com.vmware.vcloud.backendbase.management.system.TaskExecutor;
import com.vmware.vcloud.backendbase.management.system.TaskServiceImpl;
import com.vmware.vcloud.backendbase.management.system.TaskServiceInt;
import com.vmware.vcloud.backendbase.management.system.TaskSpecInt;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationStatus;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTimeoutAction;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.jms.JmsService;

/**
 * Tasks held by callout endpoints, from the task service's run to the release over JMS.
 */
public class CalloutHoldTest {

   /** The operation of the tasks here; only this class binds endpoints or an executor to it. */
   static final TaskOperation OPERATION = TaskOperation.LIBRARY_ITEM_SYNC;

   static CalloutManager manager;
   static CalloutEndpointDao endpointDao;
   static TaskServiceInt taskService;
   static ISecurityManager securityManager;
   /** "run" or "abort:revert" per job id, as the executor is called */
   static final BlockingQueue<String> executed = new ArrayBlockingQueue<String>(20);
   /**
    * Filled on the JMS listener thread and drained by notice(), which throws away notices of other
    * collaborations while it searches. A notice is only removed when some later search passes it,
    * and add throws once all 50 places are taken.
    */
   static final BlockingQueue<MapMessage> notices = new ArrayBlockingQueue<MapMessage>(50);
   /** the external services' side: the handler's notices on topic "callout" */
   static TopicConnection connection;

   /** Also used by the timeout test: the executor is registered once per run, the subscriber per class. */
   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      // The connection and subscriber are created before the guard below, so every class that
      // calls start gets its own subscriber, and stop closes the connection last stored here.
      connection = context.getBean("jmsService", JmsService.class).createTopicConnection();
      TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      TopicSubscriber subscriber = session.createSubscriber(session.createTopic("callout"));
      // The cast relies on the handler publishing only map messages; notice() reads their
      // "collaborationId", "notification" and "taskId" entries.
      subscriber.setMessageListener(m -> notices.add((MapMessage) m));
      // JMS delivers nothing to the listener until the connection is started.
      connection.start();
      // The static fields outlive a test class within one run. A second caller, such as the
      // timeout test, skips looking up the beans and registering the executor again.
      if (manager != null) {
         return;
      }
      manager = context.getBean("calloutManager", CalloutManager.class);
      endpointDao = context.getBean("calloutEndpointDao", CalloutEndpointDao.class);
      taskService = context.getBean("taskService", TaskServiceInt.class);
      securityManager = context.getBean("securityManager", ISecurityManager.class);
      // The executor only records its calls as text. A run is recorded as "run <id>", and an abort
      // with revert true as "abort:true <id>". Tests compare these strings with what they poll
      // from executed.
      taskService.registerTaskExecutor(new TaskExecutor() {
         @Override
         public void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) {
            executed.add("run " + task.getId());
         }

         @Override
         public void abortTask(EntityRef task, Map<String, Object> options, boolean revert) {
            executed.add("abort:" + revert + " " + task.getId());
         }
      }, Arrays.asList(OPERATION));
   }

   @AfterClass
   public static void stop() throws Exception {
      connection.close();
   }

   /**
    * Creates the endpoint without an org id, so it applies to every org, and binds it to OPERATION
    * alone.
    */
   static CalloutEndpointModel bind(String name, long timeout, CalloutTimeoutAction action) {
      CalloutEndpointModel endpoint = CalloutEndpointTest.endpoint(name, timeout, action);
      manager.createEndpoint(endpoint);
      manager.setEndpointTaskBindings(endpoint, EnumSet.of(OPERATION));
      return endpoint;
   }

   /** Deletes the endpoints with their bindings and collaborations. */
   static void drop(CalloutEndpointModel... endpoints) {
      // Clears the thread's conversation first, so the deletes do not run in state left from the
      // test's earlier reads.
      ConversationFactory.clearThreadLocal();
      for (CalloutEndpointModel endpoint : endpoints) {
         endpointDao.deleteById(endpoint.getId());
      }
   }

   /** Creates a task of the operation as the system and runs it. */
   static Future<URI> runTask(EntityRef[] taskRef) throws Exception {
      // createTask runs under the system security context inside its own transaction. Both are
      // ended in finally, even if creation throws.
      securityManager.setSystemSecurityContext();
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         TaskSpecInt spec = new TaskSpecInt(OPERATION);
         // Each task gets a freshly generated owner id, typed as a catalog item.
         spec.setOwner(new EntityRef(BaseObjectId.generate().toString(), "com.vmware.vcloud.entity.catalogItem", "item"));
         // The one-element array works as an out parameter. The caller needs the task reference to
         // look up collaborations, while the method's return value is the run's future.
         taskRef[0] = taskService.createTask(spec);
         conversation.commitTransaction();
      } finally {
         // After a successful commit this does nothing. If createTask or the commit threw, it
         // rolls the transaction back.
         conversation.rollBackTransactionIfActive();
         securityManager.clearSecurityContext();
      }
      // The task is run after the transaction and security context have ended. The returned future
      // completes only when the task finishes, which tests wait for with get.
      return taskService.runTaskNow(taskRef[0]);
   }

   /** The next notice of the handler, which must be of the collaboration and say what. */
   static MapMessage notice(CalloutCollaborationModel collaboration, String what) throws Exception {
      MapMessage m;
      // Skips notices of other collaborations, such as those of a second endpoint or of earlier
      // tests. Each poll waits up to 20 seconds, and the test fails if nothing arrives in that
      // time.
      do {
         m = notices.poll(20, TimeUnit.SECONDS);
         assertNotNull("no " + what + " notice", m);
      } while (!collaboration.getId().toString().equals(m.getString("collaborationId")));
      // The first notice of this collaboration must be of the expected kind, so callers must
      // consume them in the order they are sent, for example ACTIVE before RESUMED.
      assertEquals(what, m.getString("notification"));
      return m;
   }

   /** Waits for the endpoint's collaboration on the task to become active. */
   static CalloutCollaborationModel active(EntityRef taskRef, CalloutEndpointModel endpoint) throws Exception {
      // Tries 200 times, 100 ms apart, which is about 20 seconds. The conversation is cleared each
      // time so the lookup reads the database afresh and sees the change from PENDING to ACTIVE
      // made on the task's thread.
      for (int i = 0; i < 200; i++) {
         ConversationFactory.clearThreadLocal();
         CalloutCollaborationModel c = manager.findCollaborationForTaskAndEndpoint(taskRef, endpoint.getId());
         if (c != null && c.getStatus() == CalloutCollaborationStatus.ACTIVE) {
            return c;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no active collaboration of " + endpoint.getName());
   }

   static CJob job(EntityRef taskRef) {
      // Clears the conversation for the same reason as active(), so the job's status is read
      // fresh.
      ConversationFactory.clearThreadLocal();
      return CJob.findJob(BaseObjectId.from(taskRef));
   }

   @Test
   public void heldTaskRunsWhenItsEndpointResumes() throws Exception {
      // The ten-minute timeout keeps the timeout job from acting on this collaboration during the
      // test.
      CalloutEndpointModel endpoint = bind("billing", 600000, CalloutTimeoutAction.ABORT);
      try {
         EntityRef[] taskRef = new EntityRef[1];
         Future<URI> run = runTask(taskRef);
         CalloutCollaborationModel c = active(taskRef[0], endpoint);
         MapMessage activeNotice = notice(c, "ACTIVE");
         assertEquals(taskRef[0].getId(), activeNotice.getString("taskId"));
         // While held, the job stays in preprocess and the executor is not called: polling
         // executed for 500 ms returns null.
         assertEquals(JobStatus.STATUS_PROGRESS_PREPROCESS, job(taskRef[0]).getStatus());
         assertNull(executed.poll(500, TimeUnit.MILLISECONDS));

         // The expiration was set about 600000 ms from creation. Progress with 3600000 ms moves it
         // to about an hour from now, so it must come out later.
         long before = c.getExpirationTime().getTime();
         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED,
               manager.updateProgress(c.createEntityRef(), "half way", 3600000L));
         assertTrue(manager.findCollaboration(c.createEntityRef()).getExpirationTime().getTime() > before);

         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED, manager.resumeCollaboration(c.createEntityRef(), "go"));
         notice(c, "RESUMED");
         // The run's future completes only after the resume. It is waited for before the
         // executor's record and the job status are read.
         run.get(20, TimeUnit.SECONDS);
         assertEquals("run " + taskRef[0].getId(), executed.poll(5, TimeUnit.SECONDS));
         assertEquals(JobStatus.STATUS_SUCCESS, job(taskRef[0]).getStatus());

         // the blocking task's events are audited
         List<Map<String, Object>> audit = new JdbcTemplate(TestProgram.start().getBean("dataSource", DataSource.class))
               .queryForList("SELECT description FROM audit_event WHERE entity_type = 'com.vmware.vcloud.entity.blockingTask'"
                     + " AND entity_id = ? ORDER BY internal_id", taskRef[0].getId());
         // There are two audit rows on the blocking task, ordered by internal_id: the hold first,
         // then the resume.
         assertEquals(2, audit.size());
         assertEquals("Task held for an external service: Synchronize catalog item", audit.get(0).get("description"));
         assertEquals("Held task resumed: Synchronize catalog item", audit.get(1).get("description"));

         // the collaborations go with the finished task
         ConversationFactory.clearThreadLocal();
         // After the task finishes its collaborations no longer exist, so a second resume reports
         // NOT_FOUND rather than a retry status.
         assertEquals(CalloutCollaborationProcessStatus.NOT_FOUND, manager.resumeCollaboration(c.createEntityRef(), "go"));
      } finally {
         drop(endpoint);
      }
   }

   @Test
   public void abortOrFailOfFirstOfTwoEndsTheTask() throws Exception {
      CalloutEndpointModel first = bind("approval", 600000, CalloutTimeoutAction.ABORT);
      CalloutEndpointModel second = bind("compliance", 600000, CalloutTimeoutAction.ABORT);
      try {
         EntityRef[] aborted = new EntityRef[1];
         Future<URI> abortRun = runTask(aborted);
         CalloutCollaborationModel c = active(aborted[0], first);
         // a PENDING collaboration is not visible yet
         CalloutCollaborationModel pending = manager.findCollaborationForTaskAndEndpoint(aborted[0], second.getId());
         // The second endpoint's collaboration already exists while the first is active, but
         // resuming it reports NOT_FOUND as long as it is still PENDING.
         assertEquals(CalloutCollaborationProcessStatus.NOT_FOUND, manager.resumeCollaboration(pending.createEntityRef(), "go"));
         // An abort by the endpoint calls abortTask with revert true and leaves the job ABORTED.
         // The second endpoint is never activated.
         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED, manager.abortCollaboration(c.createEntityRef(), "denied"));
         abortRun.get(20, TimeUnit.SECONDS);
         assertEquals("abort:true " + aborted[0].getId(), executed.poll(5, TimeUnit.SECONDS));
         assertEquals(JobStatus.STATUS_ABORTED, job(aborted[0]).getStatus());

         // A new task on the same two endpoints starts again at the first one.
         EntityRef[] failed = new EntityRef[1];
         Future<URI> failRun = runTask(failed);
         c = active(failed[0], first);
         notice(c, "ACTIVE");
         // A fail by the endpoint calls abortTask with revert false and leaves the job in FAILURE,
         // which tells it apart from the abort above.
         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED, manager.failCollaboration(c.createEntityRef(), "broken"));
         notice(c, "FAILED");
         failRun.get(20, TimeUnit.SECONDS);
         assertEquals("abort:false " + failed[0].getId(), executed.poll(5, TimeUnit.SECONDS));
         assertEquals(JobStatus.STATUS_FAILURE, job(failed[0]).getStatus());
      } finally {
         drop(first, second);
      }
   }

   @Test
   public void resumeOfFirstOfTwoHandsTheTaskToTheSecond() throws Exception {
      CalloutEndpointModel first = bind("approval", 600000, CalloutTimeoutAction.ABORT);
      CalloutEndpointModel second = bind("compliance", 600000, CalloutTimeoutAction.ABORT);
      try {
         EntityRef[] taskRef = new EntityRef[1];
         Future<URI> run = runTask(taskRef);
         CalloutCollaborationModel c1 = active(taskRef[0], first);
         // Resuming the first endpoint does not run the task. It activates the second endpoint's
         // collaboration instead.
         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED, manager.resumeCollaboration(c1.createEntityRef(), "ok 1"));
         CalloutCollaborationModel c2 = active(taskRef[0], second);
         notice(c2, "ACTIVE");
         assertNull(executed.poll(500, TimeUnit.MILLISECONDS));
         assertFalse(run.isDone());
         // the first is right before the active one: a retry; other releases of it are refused
         assertEquals(CalloutCollaborationProcessStatus.RETRY_SUCCEEDED, manager.resumeCollaboration(c1.createEntityRef(), "ok 1"));
         assertEquals(CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED, manager.abortCollaboration(c1.createEntityRef(), "no"));
         // A progress update on the already resumed first collaboration is refused in the same
         // way, even with a null timeout.
         assertEquals(CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED, manager.updateProgress(c1.createEntityRef(), "x", null));

         // The executor runs only once the last bound endpoint has resumed.
         assertEquals(CalloutCollaborationProcessStatus.SUCCEEDED, manager.resumeCollaboration(c2.createEntityRef(), "ok 2"));
         run.get(20, TimeUnit.SECONDS);
         assertEquals("run " + taskRef[0].getId(), executed.poll(5, TimeUnit.SECONDS));
      } finally {
         drop(first, second);
      }
   }

   @Test
   public void releaseWhoseUpdateWasLostIsFoundByThePoll() throws Exception {
      CalloutEndpointModel endpoint = bind("approval", 600000, CalloutTimeoutAction.ABORT);
      try {
         EntityRef[] taskRef = new EntityRef[1];
         Future<URI> run = runTask(taskRef);
         CalloutCollaborationModel c = active(taskRef[0], endpoint);
         // released four minutes ago by a cell whose update never arrived
         DataSource dataSource = TestProgram.start().getBean("dataSource", DataSource.class);
         // The row is changed directly in the database, bypassing the manager. No in-process
         // release or notice happens, so only the database poll can find the change.
         new JdbcTemplate(dataSource).update("UPDATE callout_collaboration SET status = 'RESUMED', date_last_updated = ? WHERE id = ?",
               new Date(System.currentTimeMillis() - 240000), c.getId().toString());
         ConversationFactory.clearThreadLocal();
         // The poll method is private, so it is called by reflection. The task service bean is a
         // Spring proxy, so the TaskServiceImpl target is taken through Advised before the call.
         Method poll = TaskServiceImpl.class.getDeclaredMethod("getAndHandleBlockingTaskUpdateFromDB");
         poll.setAccessible(true);
         poll.invoke(((Advised) taskService).getTargetSource().getTarget());
         // The task completes only because the poll picked up the RESUMED status written above.
         run.get(20, TimeUnit.SECONDS);
         assertEquals("run " + taskRef[0].getId(), executed.poll(5, TimeUnit.SECONDS));
      } finally {
         drop(endpoint);
      }
   }
}
