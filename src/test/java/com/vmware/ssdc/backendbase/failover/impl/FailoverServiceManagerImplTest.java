/*
 * Runs the failover manager of the cell that TestProgram starts, against its real scheduler,
 * database tables and broker. The static beans are fetched once and shared by every test, so each
 * test inserts rows under fresh random ids and names and removes them in its finally block. Tests
 * that lower the coordinator's health thresholds put them back to 2 and 60000 and call init again,
 * so later tests see the usual values. Other cells are built with SecondCell, and with a broker of
 * their own from cellBroker, to take Start and Stop requests over the failover topic; requests
 * made here go through request, each in a conversation of its own.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.activemq.broker.BrokerService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.failover.FailoverMessageService;
import com.vmware.ssdc.backendbase.failover.FailoverServiceData;
import com.vmware.ssdc.backendbase.failover.FailoverServiceHelper;
import com.vmware.ssdc.backendbase.failover.FailoverServiceManager;
import com.vmware.ssdc.backendbase.failover.ServiceAction;
import com.vmware.ssdc.backendbase.failover.VimProxyServiceActionMessage;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.cell.CellRecoveryJob;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.vimproxy.VimProxyService;

/**
 * Failover on the test program's cell: start-up, the coordinator, lock recovery and the vCenter
 * listeners across cells.
 */
public class FailoverServiceManagerImplTest {

   /**
    * Set once in start and read by every test and helper; any state a test changes through these
    * beans lasts into the next test unless that test undoes it.
    */
   private static ApplicationContext context;
   private static FailoverServiceManagerImpl manager;
   private static Scheduler scheduler;
   private static CellManager cellManager;

   /**
    * Runs once for the class, so the recovery job list, the scheduled jobs and the thresholds are
    * shared by all tests in it.
    */
   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      manager = (FailoverServiceManagerImpl) context.getBean("failoverServiceManager");
      scheduler = (Scheduler) context.getBean("scheduler");
      cellManager = (CellManager) context.getBean("cellManager");
   }

   /**
    * Appends the first eight characters of a random UUID, which are hex digits, so "dead" becomes
    * "dead-" plus eight hex digits and names from repeated runs on one database differ.
    */
   private static String uniqueName(String prefix) {
      return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
   }

   /** A free instance id for a cell run the test makes up. */
   private static int unusedInstanceId() throws Exception {
      // Takes the largest instance_id in cells plus 1000 (just 1000 on an empty table, through
      // COALESCE) and adds a random 0 to 99999; for example, a largest id of 7 gives an id from
      // 1007 to 101006, always above every cell registered at that moment.
      return ((Number) Db.value("SELECT COALESCE(MAX(instance_id), 0) + 1000 FROM cells")).intValue()
            + (int) (Math.random() * 100000);
   }

   /** Records each cell recovery the lock recovery jobs run. */
   private static class RecordingRecoveryJob implements CellRecoveryJob {
      /**
       * Entries read "cellId/instanceId" in call order; run writes them on a scheduler thread, so
       * tests read them inside synchronized (recovery).
       */
      final List<String> runs = new ArrayList<String>();
      /**
       * The is_scheduled value of the matching failed_cells row as seen from inside run, so a test
       * can check that the row was marked before this job was called.
       */
      Object scheduledFlag;

      @Override
      public synchronized void run(BaseObjectId cellId, Integer cellInstanceId) {
         runs.add(cellId + "/" + cellInstanceId);
         try {
            scheduledFlag = Db.value("SELECT is_scheduled FROM failed_cells WHERE failed_instance_id = ?",
                  cellInstanceId);
         } catch (Exception e) {
            // run declares no checked exception, so the query's failure is rethrown unchecked to
            // the caller of run.
            throw new IllegalStateException(e);
         }
      }
   }

   /**
    * Returns the list kept in the scheduler context under CELL_RECOVERY_JOB_LIST; tests add a
    * RecordingRecoveryJob to it and must remove it in finally, or it keeps running in later tests.
    */
   @SuppressWarnings("unchecked")
   private static List<CellRecoveryJob> recoveryJobs() throws Exception {
      return (List<CellRecoveryJob>) scheduler.getContext().get(FailoverServiceManagerImpl.CELL_RECOVERY_JOB_LIST);
   }

   @Test
   public void failoverComesUpWithTheCoordinatorScheduled() throws Exception {
      // The scheduler context must hold these exact context beans, keyed by the interface class
      // names, not copies.
      assertSame(manager, scheduler.getContext().get(FailoverServiceManager.class.getName()));
      assertSame(context.getBean("vimProxyService"), scheduler.getContext().get(VimProxyService.class.getName()));
      assertNotNull("the task service shares the scheduler",
            scheduler.getContext().get("com.vmware.vcloud.backendbase.management.system.TaskServiceInt"));
      // The coordinator is scheduled at start-up under fixed names, and its trigger repeats every
      // 60000 ms with no end.
      JobDetail coordinator = scheduler.getJobDetail("Coordinator", "CoordinatorGroup");
      assertEquals(CoordinatorJob.class, coordinator.getJobClass());
      SimpleTrigger trigger = (SimpleTrigger) scheduler.getTrigger("CoordinatorTrigger", null);
      assertEquals(60000, trigger.getRepeatInterval());
      assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, trigger.getRepeatCount());
      // a second init only reloads the thresholds; the coordinator stays as it is
      manager.init();
      // One trigger after the second init shows that init did not schedule a second coordinator.
      assertEquals(1, scheduler.getTriggersOfJob("Coordinator", "CoordinatorGroup").length);
   }

   @Test
   public void coordinatorFailsOverADeadCellAndHandsItsVcenterToALiveCell() throws Exception {
      int deadInstance = unusedInstanceId();
      String deadCellId = BaseObjectId.generate().toString();
      String vcId = BaseObjectId.generate().toString();
      // A made-up cell, still marked active, whose heartbeat is 600000 ms (ten minutes) old, so
      // the coordinator should judge it dead.
      Db.update("INSERT INTO cells (cell_id, uuid, name, primary_ip, instance_id, is_active, heartbeat, max_vc_proxies)"
            + " VALUES (?, ?, ?, '127.0.0.1', ?, true, ?, -1)", deadCellId, UUID.randomUUID().toString(),
            uniqueName("dead"), deadInstance, new Timestamp(System.currentTimeMillis() - 600000));
      // The listener for this row is recorded as held by the dead cell and CONNECTED, so failover
      // has to move it.
      Db.insertVcenter(vcId, "READY", deadInstance, "CONNECTED");
      RecordingRecoveryJob recovery = new RecordingRecoveryJob();
      recoveryJobs().add(recovery);
      // this cell counts as healthy at once
      Db.setConfig("vcloud.failover.minimumSuccessCount", "0");
      Db.setConfig("vcloud.failover.minimumSinceLastFailureMsecs", "0");
      // init rereads the two thresholds just set to 0; without it, the coordinator keeps the
      // values it loaded earlier.
      manager.init();
      // Taken one second early so an audit event stamped at about this moment still passes the >=
      // filter below.
      Timestamp started = new Timestamp(System.currentTimeMillis() - 1000);
      try {
         // Fires the coordinator now instead of waiting for its next 60000 ms tick.
         scheduler.triggerJob("Coordinator", "CoordinatorGroup");
         assertTrue("the vCenter was not handed to this cell", Db.await(cellManager.getCurrentCellInstanceId(), 30000,
               "SELECT cell_instance_id FROM virtual_center WHERE vc_id = ? AND listener_state = 'CONNECTED'", vcId));
         assertEquals(Boolean.FALSE, Db.value("SELECT is_active FROM cells WHERE cell_id = ?", deadCellId));
         assertTrue("the failed cell was not recovered", Db.await(null, 30000,
               "SELECT failed_instance_id FROM failed_cells WHERE failed_instance_id = ?", deadInstance));
         // Locks the same monitor as run, so the writes made on the scheduler thread to runs and
         // scheduledFlag are seen here.
         synchronized (recovery) {
            assertEquals(1, recovery.runs.size());
            assertEquals(deadCellId + "/" + deadInstance, recovery.runs.get(0));
            assertEquals("marked as scheduled before its recovery ran", Boolean.TRUE, recovery.scheduledFlag);
         }
         // Counts failover audit events of every cell since started, so at least one must exist.
         assertTrue(((Number) Db.value("SELECT count(*) FROM audit_event WHERE event_type = ? AND event_timestamp >= ?",
               "com/vmware/vcloud/event/cell/failover", started)).intValue() > 0);
      } finally {
         // Restores the recovery list and the usual thresholds, reloads them, then stops the
         // listener this cell took over before deleting its rows.
         recoveryJobs().remove(recovery);
         Db.setConfig("vcloud.failover.minimumSuccessCount", "2");
         Db.setConfig("vcloud.failover.minimumSinceLastFailureMsecs", "60000");
         manager.init();
         ((VimProxyService) context.getBean("vimProxyService")).stop(BaseObjectId.from(vcId));
         Db.update("DELETE FROM virtual_center WHERE vc_id = ?", vcId);
         Db.update("DELETE FROM cells WHERE cell_id = ?", deadCellId);
      }
   }

   @Test
   public void lockRecoveryCleansUpAFailedCellInstance() throws Exception {
      int failedInstance = unusedInstanceId();
      BaseObjectId cellId = BaseObjectId.generate();
      String lockId = uniqueName("lock");
      String jobId = BaseObjectId.generate().toString();
      // A failed_cells row already marked scheduled, plus a write lock and an open job, both held
      // by the failed instance, with no stoptime on the job.
      Db.update("INSERT INTO failed_cells (failed_instance_id, cell_id, is_scheduled) VALUES (?, ?, true)",
            failedInstance, cellId.toString());
      Db.update("INSERT INTO object_lock (lock_id, object_id, object_type, lock_type, cell_instance_id, lock_time)"
            + " VALUES (?, ?, 1, 'WRITE', ?, now())", lockId, BaseObjectId.generate().toString(), failedInstance);
      Db.update("INSERT INTO jobs (id, operation, status, job_type, starttime, service_name, object_id, object_type,"
            + " object_name, cell_instance_id) VALUES (?, 'JOB_VC_START_CONNECTION', 2, 0, now(),"
            + " 'com.vmware.vcloud', ?, 'com.vmware.vcloud.entity.vimserver', 'vc', ?)",
            jobId, BaseObjectId.generate().toString(), failedInstance);
      RecordingRecoveryJob recovery = new RecordingRecoveryJob();
      recoveryJobs().add(recovery);
      try {
         // Starts lock recovery through the manager directly, not through the coordinator; the
         // service data carries the cell id and failed instance id that must reach the recovery
         // job.
         manager.startService(FailoverServiceHelper.makeLockRecoverySvcData(cellId, failedInstance));
         // The assertion message shows the failed_cells row is expected to be gone when recovery
         // ends.
         assertTrue("the failed cell record stayed", Db.await(null, 30000,
               "SELECT failed_instance_id FROM failed_cells WHERE failed_instance_id = ?", failedInstance));
         synchronized (recovery) {
            assertEquals(cellId + "/" + failedInstance, recovery.runs.get(0));
         }
         // The lock held by the failed instance is gone; count(*) is compared as a long.
         assertEquals(0L, Db.value("SELECT count(*) FROM object_lock WHERE lock_id = ?", lockId));
         // The job the failed instance left open is closed by the recovery: its status, its error
         // code and its stoptime all change.
         assertEquals(4, Db.value("SELECT status FROM jobs WHERE id = ?", jobId));
         assertEquals(500, Db.value("SELECT user_major_error_code FROM jobs WHERE id = ?", jobId));
         assertNotNull(Db.value("SELECT stoptime FROM jobs WHERE id = ?", jobId));
      } finally {
         recoveryJobs().remove(recovery);
         // Removes the lock and failed_cells rows again in case the recovery left them.
         Db.update("DELETE FROM object_lock WHERE lock_id = ?", lockId);
         Db.update("DELETE FROM failed_cells WHERE failed_instance_id = ?", failedInstance);
      }
   }

   @Test
   public void vcenterListenerStartsAndStopsOnAnotherCell() throws Exception {
      // A second cell on the shared broker, with a manager that answers Start and Stop requests.
      SecondCell second = new SecondCell(context, uniqueName("second"));
      String vcId = BaseObjectId.generate().toString();
      // this cell already holds one listener, so the second cell is the least loaded
      String heldId = BaseObjectId.generate().toString();
      Db.insertVcenter(heldId, "READY", cellManager.getCurrentCellInstanceId(), "CONNECTED");
      // The row to place starts unowned (instance 0) and DISCONNECTED.
      Db.insertVcenter(vcId, "READY", 0, "DISCONNECTED");
      try {
         // The start is carried out by the second cell over the failover topic, and its result is
         // read straight after request returns.
         request(FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(vcId)), true);
         assertEquals(second.instanceId(), Db.value("SELECT cell_instance_id FROM virtual_center WHERE vc_id = ?", vcId));
         assertEquals("CONNECTED", Db.value("SELECT listener_state FROM virtual_center WHERE vc_id = ?", vcId));

         // Stop goes to the owning cell and puts the row back to instance 0 and DISCONNECTED.
         request(FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(vcId)), false);
         assertEquals(0, Db.value("SELECT cell_instance_id FROM virtual_center WHERE vc_id = ?", vcId));
         assertEquals("DISCONNECTED", Db.value("SELECT listener_state FROM virtual_center WHERE vc_id = ?", vcId));
      } finally {
         // close leaves the topic and deletes the second cell's cells row.
         second.close();
         Db.update("DELETE FROM virtual_center WHERE vc_id IN (?, ?)", vcId, heldId);
      }
   }

   @Test
   public void aStoppedCellIsFailedOverByTheCellJoinedToItsBroker() throws Exception {
      // the other cell's broker, made as failover.xml makes a cell's, listens where this cell's
      // broker.network (see TestProgram) names it, and is joined back to this cell's broker
      String network = System.getProperty("broker.network");
      String name = uniqueName("first");
      // The connector is the text between the parentheses of broker.network, so "static:(X)" gives
      // "X"; the new broker's own network names this cell's first transport connector, so the two
      // brokers join each other.
      DefaultListableBeanFactory broker = cellBroker(name, network.substring(network.indexOf('(') + 1,
            network.indexOf(')')), "static:(" + ((BrokerService) context.getBean("activeMQBroker"))
            .getTransportConnectors().get(0).getConnectUri() + ")");
      // This cell's messages go through the other broker's jmsService, so they reach the test
      // program's cell only once the brokers have joined.
      SecondCell first = new SecondCell((JmsService) broker.getBean("jmsService"), name);
      String vcId = BaseObjectId.generate().toString();
      String heldId = BaseObjectId.generate().toString();
      Db.insertVcenter(heldId, "READY", cellManager.getCurrentCellInstanceId(), "CONNECTED");
      Db.insertVcenter(vcId, "READY", 0, "DISCONNECTED");
      try {
         // Waits for the brokers to join before the start request, so the request doesn't time
         // out.
         awaitAnswerFrom(first.instanceId(), vcId);
         request(FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(vcId)), true);
         assertEquals(first.instanceId(), Db.value("SELECT cell_instance_id FROM virtual_center WHERE vc_id = ?", vcId));
         // the other cell stops, and its heartbeat grows old
         first.messageService.destroy();
         broker.destroySingletons();
         Db.update("UPDATE cells SET heartbeat = ? WHERE uuid = ?", new Timestamp(System.currentTimeMillis() - 600000),
               first.cellManager.getCurrentCellUuid());
         Db.setConfig("vcloud.failover.minimumSuccessCount", "0");
         Db.setConfig("vcloud.failover.minimumSinceLastFailureMsecs", "0");
         // init picks up the zero thresholds so this cell counts as healthy at once.
         manager.init();
         scheduler.triggerJob("Coordinator", "CoordinatorGroup");
         assertTrue("the vCenter was not handed to this cell", Db.await(cellManager.getCurrentCellInstanceId(), 30000,
               "SELECT cell_instance_id FROM virtual_center WHERE vc_id = ? AND listener_state = 'CONNECTED'", vcId));
         assertEquals(Boolean.FALSE, Db.value("SELECT is_active FROM cells WHERE uuid = ?",
               first.cellManager.getCurrentCellUuid()));
         assertTrue("the failed cell was not recovered", Db.await(null, 30000,
               "SELECT failed_instance_id FROM failed_cells WHERE failed_instance_id = ?", first.instanceId()));
      } finally {
         Db.setConfig("vcloud.failover.minimumSuccessCount", "2");
         Db.setConfig("vcloud.failover.minimumSinceLastFailureMsecs", "60000");
         manager.init();
         ((VimProxyService) context.getBean("vimProxyService")).stop(BaseObjectId.from(vcId));
         // close destroys the message service again and deletes the cells row; the broker's
         // singletons are destroyed once more in case the test failed before it stopped them.
         first.close();
         broker.destroySingletons();
         Db.update("DELETE FROM virtual_center WHERE vc_id IN (?, ?)", vcId, heldId);
      }
   }

   /** Another cell's broker and JMS service, as failover.xml makes them from that cell's settings. */
   private static DefaultListableBeanFactory cellBroker(String name, String connector, String network) {
      DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
      // Loads only failover.xml from the classpath into a bare factory, so only that file's beans
      // exist; its placeholders are filled from settings below.
      new XmlBeanDefinitionReader(beans).loadBeanDefinitions("context/failover.xml");
      Properties settings = new Properties();
      settings.setProperty("broker.name", name);
      settings.setProperty("broker.connector", connector);
      // The vm transport with create=false makes clients connect to the broker of this name in the
      // same JVM, not start a new embedded one.
      settings.setProperty("broker.url", "vm://" + name + "?create=false");
      settings.setProperty("broker.network", network);
      PropertyPlaceholderConfigurer placeholders = new PropertyPlaceholderConfigurer();
      placeholders.setProperties(settings);
      // Fills the ${...} placeholders in the definitions; the beans themselves are built only on
      // the first getBean.
      placeholders.postProcessBeanFactory(beans);
      return beans;
   }

   /** Waits until the cell answers a request of this cell's: their brokers have joined. */
   private static void awaitAnswerFrom(int instanceId, String vcId) throws Exception {
      FailoverMessageService messages = (FailoverMessageService) context.getBean("failoverMessageService");
      // At most 30 tries of 1000 ms each, about 30 seconds in all; a timeout on the 30th try is
      // rethrown, and any other exception ends the wait at once.
      for (int tries = 1; ; tries++) {
         try {
            // A Stop is sent only to get a reply; an answer proves the path between the cells
            // works.
            messages.sendAndWaitForReply(new VimProxyServiceActionMessage(BaseObjectId.from(vcId), ServiceAction.Stop),
                  instanceId, 1000);
            return;
         } catch (TimeoutException e) {
            if (tries == 30) {
               throw e;
            }
         }
      }
   }

   /** Starts or stops as one request does: in a conversation of its own. */
   private static void request(final FailoverServiceData data, final boolean start) {
      // Each call gets a conversation of its own, as a separate request would, and unchecked
      // exceptions such as LMException pass out to the caller.
      ConversationFactory.executeIsolated(new RunnableContext<Void>() {
         @Override
         public Void run() {
            if (start) {
               manager.startService(data);
            } else {
               manager.stopService(data);
            }
            return null;
         }
      });
   }

   /**
    * Passes only when the request throws an LMException with the given key; no exception reaches
    * fail, and an exception of any other type escapes and fails the test.
    */
   private static void assertRefused(String key, FailoverServiceData data, boolean start) {
      try {
         request(data, start);
         fail("not refused: " + data);
      } catch (LMException e) {
         assertEquals(key, e.getKey());
      }
   }

   @Test
   public void vcenterListenerRequestsAreRefusedOrTimeOut() throws Exception {
      SecondCell second = new SecondCell(context, uniqueName("second"));
      String heldId = BaseObjectId.generate().toString();
      String disconnectedId = BaseObjectId.generate().toString();
      String orphanId = BaseObjectId.generate().toString();
      String ownedId = BaseObjectId.generate().toString();
      Db.insertVcenter(heldId, "READY", cellManager.getCurrentCellInstanceId(), "CONNECTED");
      // An unowned row whose state is ADMIN_DISCONNECTED.
      Db.insertVcenter(disconnectedId, "READY", 0, "ADMIN_DISCONNECTED");
      // Owned by an instance id that no cell has.
      Db.insertVcenter(orphanId, "READY", unusedInstanceId(), "CONNECTED");
      Db.insertVcenter(ownedId, "READY", second.instanceId(), "CONNECTED");
      // Cuts the manager's wait for replies to 1500 ms so the unanswered stop fails quickly;
      // deleting the row in finally brings back the default.
      Db.setConfig("vcloud.failover.messageWaitTimeoutMsecs", "1500");
      try {
         // the chosen cell refuses a vCenter the administrator disconnected
         assertRefused("FailoverServiceManagerImpl.0",
               FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(disconnectedId)), true);
         // The refused start left the row unowned.
         assertEquals(0, Db.value("SELECT cell_instance_id FROM virtual_center WHERE vc_id = ?", disconnectedId));
         // the owner is not a registered cell
         assertRefused("FailoverServiceManagerImpl.2",
               FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(orphanId)), false);
         // the owner does not answer
         second.messageService.destroy();
         // The second cell's cells row is still there, so the stop is sent to it and waits out the
         // 1500 ms.
         assertRefused("FailoverServiceManagerImpl.4",
               FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(ownedId)), false);
      } finally {
         Db.update("DELETE FROM db_config WHERE name = 'vcloud.failover.messageWaitTimeoutMsecs'");
         second.close();
         Db.update("DELETE FROM virtual_center WHERE vc_id IN (?, ?, ?, ?)", heldId, disconnectedId, orphanId, ownedId);
      }
   }

   @Test
   public void vimProxyJobHoldsTheListenerUntilInterrupted() throws Exception {
      String vcId = BaseObjectId.generate().toString();
      Db.insertVcenter(vcId, "READY", 0, "DISCONNECTED");
      // The data gives the job's name, group, class, trigger name, start time and data map.
      FailoverServiceData data = FailoverServiceHelper.makeVimProxySvcData(BaseObjectId.from(vcId), new Date());
      JobDetail job = new JobDetail(data.getJobName(), data.getJobGroup(), data.getJobClass());
      job.getJobDataMap().putAll(data.getServiceDataMap());
      try {
         // Scheduled straight on the scheduler with a one-shot trigger, not through startService.
         scheduler.scheduleJob(job, new SimpleTrigger(data.getTriggerName(), null, data.getStartTime()));
         assertTrue("the job did not start listening", Db.await(cellManager.getCurrentCellInstanceId(), 15000,
               "SELECT cell_instance_id FROM virtual_center WHERE vc_id = ? AND listener_state = 'CONNECTED'", vcId));
         // true means a running instance of the job was found and interrupted.
         assertTrue(scheduler.interrupt(data.getJobName(), data.getJobGroup()));
         assertTrue("the job did not stop listening", Db.await("DISCONNECTED", 15000,
               "SELECT listener_state FROM virtual_center WHERE vc_id = ?", vcId));
         assertEquals(0, Db.value("SELECT cell_instance_id FROM virtual_center WHERE vc_id = ?", vcId));
         // Exactly two job rows for this row's id have status 3 after the listener starts and
         // stops.
         assertEquals(2L, Db.value("SELECT count(*) FROM jobs WHERE object_id = ? AND status = 3", vcId));
      } finally {
         // Interrupts again in case an assertion failed while the job was still running.
         scheduler.interrupt(data.getJobName(), data.getJobGroup());
         Db.update("DELETE FROM virtual_center WHERE vc_id = ?", vcId);
      }
   }
}
