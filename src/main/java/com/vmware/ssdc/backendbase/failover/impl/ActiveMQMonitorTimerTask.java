package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.failover.FailoverMessageListener;
import com.vmware.ssdc.backendbase.failover.FailoverMessageService;
import com.vmware.ssdc.backendbase.failover.IMessage;
import com.vmware.vcloud.api.presentation.entity.system.CellSpec;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.time.StopWatch;

/**
 * Timer task supposed to periodically send an echo message to all active cells
 * (including this cell), through the ActiveMQ failover topic, and wait for
 * each of them to reply back with the same echo message.
 * <p/>
 * This task is supposed to both record diagnostic metrics and log
 * potential behavior issues to log files.
 * <p/>
 * It also answers echo requests received from other cells.
 */
public class ActiveMQMonitorTimerTask extends TimerTask implements FailoverMessageListener {

   /**
    * Per-instance state is fixed at construction, except sendTimeoutMs, which setSendTimeoutMs can
    * change between runs.
    */
   private static final Logger log = LoggerHelper.getLogger(ActiveMQMonitorTimerTask.class.getName());

   private final FailoverMessageService failoverMessageService;

   private final CellManager cellManager;

   // Timeout in milliseconds for sending one echo message to a remote node,
   // and waiting for it to come back
   private long sendTimeoutMs;

   // 1) Diagnostic stuff

   // Global diag logger
   private final DiagnosticsLogger globalDiagnostics;

   // This cell ID, for diagnostic purposes
   private final BaseObjectId currentCellId;

   // This cell instance ID, for diagnostic purposes
   private final int currentCellInstanceId;

   // Last date time on which we started checking everything
   private static String DIAG_LAST_CHECK = "lastHealthCheckDate";

   // How long the round trip of an echo message to a cell takes
   private static String DIAG_MESSAGE_LATENCY = "messageRoundTripDurationMs";

   // Number of echo messages that a remote cell echoed back differently,
   // since this service started
   private static String DIAG_CORRUPTED_OR_BAD_ECHOS_COUNTER = "corruptedOrBadEchoMessages";

   // Number of echo messages that timed out, since this service started
   private static String DIAG_TIMED_OUT_ECHOS_COUNTER = "timedOutMessages";

   // Number of cells that are reachable by this cell
   private static String DIAG_REACHABLE_CELLS_COUNTER = "reachableCells";

   // Number of cells that are not reachable from this cell
   private static String DIAG_UNREACHABLE_CELLS_COUNTER = "unreachableCells";

   // Number of failures to send an echo message to a cell.
   private static String DIAG_SEND_ERROR_COUNTER = "sendErrors";

   // Health state
   private static String DIAG_HEALTH_STATE = "isHealthy";


   public ActiveMQMonitorTimerTask(FailoverMessageService failoverMessageService, CellManager cellManager,
                                   long sendTimeoutMs) {
      this.failoverMessageService = failoverMessageService;
      this.cellManager = cellManager;
      this.sendTimeoutMs = sendTimeoutMs;

      // Cell ID and instance ID are read once here and go into every echo string this task
      // creates.
      currentCellId = cellManager.getCurrentCellId();
      currentCellInstanceId = cellManager.getCurrentCellInstanceId();

      globalDiagnostics = DiagnosticsLoggerFactory.getInstance().
              getLogger(ComponentType.ACTIVEMQ, "Global");
   }


   // Identifier of this listener
   @Override
   public String getIdentifier() {
      // Class.toString() gives "class " plus the full class name, so every instance of this task
      // reports the same identifier.
      return ActiveMQMonitorTimerTask.class.toString();
   }

   public void setSendTimeoutMs(long sendTimeoutMs) {
      // Only sends started after this call use the new timeout.
      this.sendTimeoutMs = sendTimeoutMs;
   }

   //======== TimerTask methods

   @Override
   public void run() {
      ThreadContextExecutor.execute(new RunnableContext<Void>() {
         @Override
         public Void run() {
            // Any exception is logged and dropped, so one failed check skips only this run and the
            // next scheduled run still happens.
            try {
               checkHealth();
            } catch (Exception e) {
               log.error(e, "Exception encountered during ActiveMQ health check. Skipping this run");
            }
            return null;
         }
      });
   }


   //===== The meat of the implementation

   private void checkHealth() {
      log.trace("Checking ActiveMQ connection");

      // Skip the check if this cell is inactive
      CellSpec currentCell = cellManager.getCurrentCell();
      // An inactive cell returns before recording anything, so none of the diagnostics, including
      // the last check date, change while it is inactive.
      if ( !currentCell.isActive() )
         return;

      // One tag is shared by the global record and every per-cell record and stopwatch of this
      // run, so their entries can be matched.
      String currentDateTag = new Date().toString();
      globalDiagnostics.record(DIAG_LAST_CHECK, currentDateTag);

      // Test connection to all cells, return how many reached.
      int connectivity = 0;

      List<CellSpec> cellList = cellManager.getActiveCells();
      // Cells are tested one after another, and each send is given sendTimeoutMs, so a run can
      // last about the number of silent cells times that timeout.
      for ( CellSpec cell : cellList) {
         boolean successful = testCellCommunication(cell, currentDateTag);
         if ( successful ) {
            connectivity++;
         }
      }
      globalDiagnostics.record(DIAG_REACHABLE_CELLS_COUNTER, (long) connectivity);
      globalDiagnostics.record(DIAG_UNREACHABLE_CELLS_COUNTER, (long) (cellList.size() - connectivity));
      // An empty cell list gives 0 == 0 and is recorded as healthy. With 3 active cells and 2
      // replies, reachable is 2, unreachable is 1 and health is false.
      if ( connectivity == cellList.size()) {
         globalDiagnostics.record(DIAG_HEALTH_STATE, true);
      } else {
         globalDiagnostics.record(DIAG_HEALTH_STATE, false);
      }
   }

   //==== FailoverMessageListener interface

   @Override
   public void onMessage(IMessage message) {
      Serializable payload = message.getPayload();
      // Other failover messages reaching this listener are ignored, and only echo requests get a
      // reply.
      if ( !(payload instanceof EchoMessage) ) {
         return;
      }

      EchoMessage echoRequest = (EchoMessage) payload;
      log.trace("Received echo request {0}", echoRequest);

      // Only echoString is copied. The reply's localTime is the replier's own creation time, which
      // is why the sender compares only echoString.
      EchoMessage echoResponse = new EchoMessage();
      echoResponse.setEchoString(echoRequest.getEchoString());

      failoverMessageService.reply(echoResponse, message);
   }

   //========== Helper methods

   private EchoMessage createEchoRequest() {
      EchoMessage echoRequest = new EchoMessage();

      // Generate a string that can be reliably checked if the other
      // side of communication correctly serializes it back.
      String echoString = MessageFormat.format("cellInstanceId={0}:cellId={1}:localTime={2}",
              currentCellInstanceId, currentCellId.toString(), new Date().getTime());
      echoRequest.setEchoString(echoString);

      return echoRequest;
   }

   private DiagnosticsLogger getDiagnosticForCell(CellSpec cellSpec) {
      // Name, primary IP and UUID together form the key, so each remote cell gets its own logger,
      // and a cell whose IP changes gets a new one.
      return DiagnosticsLoggerFactory.getInstance().
           getLogger(ComponentType.ACTIVEMQ,
                 MessageFormat.format("to_{0}_{1}_{2}",
                 cellSpec.getCellName(),
                 cellSpec.getPrimaryIP(),
                 cellSpec.getCellUuid()));
   }

   private boolean testCellCommunication(CellSpec remoteCell, String currentDateTag) {
      boolean connectionToCellHealth = false;

      DiagnosticsLogger cellDiagnostic = getDiagnosticForCell(remoteCell);
      EchoMessage echoRequest = createEchoRequest();
      try {
         log.trace("Checking ActiveMQ connection to cell {0} on failover topic", remoteCell);

         cellDiagnostic.record(DIAG_LAST_CHECK, currentDateTag);

         StopWatch messageSendWatch = cellDiagnostic.createStopWatch(DIAG_MESSAGE_LATENCY, currentDateTag);
         messageSendWatch.start();

         EchoMessage echoReply;
         try {
            // Send to the other cell, and wait for a response
            Serializable result = failoverMessageService.sendAndWaitForReply(echoRequest,
                    remoteCell.getCellInstanceId(), sendTimeoutMs);
            // With assertions disabled, a null reply counts as a bad echo, and a reply of another
            // type fails the cast and counts as a send error.
            assert (result != null && result instanceof EchoMessage) : "Invalid message type received";
            echoReply = (EchoMessage) result;
         } finally {
            // Stopped in finally so the latency is also recorded for timeouts and failed sends.
            messageSendWatch.stop();
         }

         if ( echoReply != null && echoRequest.getEchoString().equals(echoReply.getEchoString()) ) {
            connectionToCellHealth = true;
         } else {
            log.error("Cell {0} didn''t correctly re-send the right echo message received = {1}, expected = {2}",
                    remoteCell, echoReply != null ? echoReply.getEchoString() : null,
                    echoRequest.getEchoString());
            cellDiagnostic.increment(DIAG_CORRUPTED_OR_BAD_ECHOS_COUNTER);
         }

      } catch (TimeoutException e) {
         log.error(e, "This cell cannot send messages to cell {0} on the failover topic", remoteCell);
         cellDiagnostic.increment(DIAG_TIMED_OUT_ECHOS_COUNTER);
      } catch (Exception e) {
         log.error(e, "Exception while sending echo message {0} to cell {1}",
                                             echoRequest, remoteCell);
         cellDiagnostic.increment(DIAG_SEND_ERROR_COUNTER);
      } finally {
         // Recorded in finally so every failure path leaves this cell's state as false.
         cellDiagnostic.record(DIAG_HEALTH_STATE, connectionToCellHealth);
      }
      return connectionToCellHealth;
   }

   private static class EchoMessage implements Serializable {
      /**
       * Both cells deserialize this class, so both must use the same serialVersionUID or the echo
       * fails.
       */
      private static final long serialVersionUID = 1L;

      private Date localTime;              // Local date time of creation
      private String echoString;           // String with encoded local cell ID + instance ID

      public EchoMessage() {
         localTime = new Date();
      }

      public String getEchoString() {
         return echoString;
      }

      public void setEchoString(String echoString) {
         this.echoString = echoString;
      }

      public Date getLocalTime() {
         return localTime;
      }

      public void setLocalTime(Date localTime) {
         this.localTime = localTime;
      }

      @Override
      public String toString() {
         return MessageFormat.format("[echoString={0}, localTime={1}]",
                 echoString, localTime);
      }
   }

}
