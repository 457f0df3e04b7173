/*
 * Runs a single daemon thread that writes this cell's heartbeat once at start and then at a fixed
 * delay. Each write runs in its own transaction through an isolated conversation. Each result
 * updates a success streak and the time of the last failure, which getLastHeartbeatInfo returns
 * together under the object's lock. init needs a cell manager that can report the current cell's
 * UUID. destroy stops the thread, after which init can start a new one.
 */
package com.vmware.vcloud.heartbeat;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateCellDaoImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Keeps this cell's heartbeat current: every heartbeatIntervalMsecs (default 10000) a thread of its
 * own sets the heartbeat of the cell's row to the database time. A heartbeat fails when the
 * database can't be reached or the row is gone. Other cells take this cell for dead once its
 * heartbeat is older than failoverTimeoutMsecs (default 60000). Declared as a Spring bean with
 * init-method "init" (after the cell manager's) and destroy-method "destroy".
 */
public class HeartbeatService {

   private static final Logger log = LoggerHelper.getLogger(HeartbeatService.class);

   private CellManager cellManager;
   private long heartbeatIntervalMsecs = 10000;
   /**
    * The beat never reads this value; it is only logged and returned by getFailoverTimeoutMsecs.
    */
   private long failoverTimeoutMsecs = 60000;
   private ScheduledExecutorService executor;

   /**
    * The streak and the failure time change together under this object's lock.
    */
   private int successCount;
   /**
    * Starting at the current time makes the service's start count as the last failure until a real
    * failure happens.
    */
   private Date lastHeartbeatFailure = new Date();

   public void setCellManager(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   public long getFailoverTimeoutMsecs() {
      return failoverTimeoutMsecs;
   }

   public synchronized LastHeartbeatInfo getLastHeartbeatInfo() {
      return new LastHeartbeatInfo(successCount, lastHeartbeatFailure);
   }

   public synchronized void init() {
      lastHeartbeatFailure = new Date();
      successCount = 0;
      // A daemon thread, so it doesn't keep the JVM alive at shutdown; with a single thread, beats
      // never overlap.
      executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cell-heartbeat");
            thread.setDaemon(true);
            return thread;
         }
      });
      // The fixed delay counts from the end of each beat. With the 10000 ms default, a beat that
      // takes 3000 ms starts the next one 13000 ms after it began. An initial delay of 0 makes the
      // first beat run at once.
      executor.scheduleWithFixedDelay(new Runnable() {
         @Override
         public void run() {
            beat();
         }
      }, 0, heartbeatIntervalMsecs, TimeUnit.MILLISECONDS);
      log.info("Heartbeat started: every {0}ms, failover timeout {1}ms", heartbeatIntervalMsecs,
            failoverTimeoutMsecs);
   }

   public synchronized void destroy() {
      if (executor != null) {
         // shutdownNow interrupts a beat in progress. Setting the field to null makes a second
         // destroy a no-op.
         executor.shutdownNow();
         executor = null;
      }
   }

   private void beat() {
      final String uuid = cellManager.getCurrentCellUuid();
      // Every RuntimeException is caught and counted as a failure, because an exception escaping a
      // scheduled task stops all its later runs.
      try {
         int updated = ConversationFactory.executeIsolated(new RunnableContext<Integer>() {
            @Override
            public Integer run() {
               Conversation conversation = ConversationFactory.getConversation();
               conversation.beginTransaction();
               try {
                  int updated = new HibernateCellDaoImpl().updateHeartbeat(uuid);
                  conversation.commitTransaction();
                  return updated;
               } finally {
                  // After a commit no transaction is active, so this rolls back only when the
                  // update or the commit threw.
                  conversation.rollBackTransactionIfActive();
               }
            }
         });
         // The row count gives the outcome: 1 means the row was updated, 0 means there is no row
         // for this UUID.
         if (updated == 1) {
            recordSuccess();
         } else {
            log.error("Heartbeat failed: cell {0} is not registered", uuid);
            recordFailure();
         }
      } catch (RuntimeException e) {
         log.error(e, "Heartbeat failed for cell {0}", uuid);
         recordFailure();
      }
   }

   private synchronized void recordSuccess() {
      // For example, three good beats after start give a count of 3 with the start time as the
      // last failure; the next failure resets the count to 0.
      successCount++;
   }

   private synchronized void recordFailure() {
      successCount = 0;
      lastHeartbeatFailure = new Date();
   }
}
