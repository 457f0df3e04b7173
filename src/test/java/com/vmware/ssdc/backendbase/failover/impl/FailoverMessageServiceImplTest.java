/*
 * Drives the failover message service between the test program's cell and a second cell, checking
 * directed sends, broadcasts, replies, refused arguments and the monitor task's health report.
 * Recorder listeners collect payloads in a queue and answer ask: payloads, so one cell can wait
 * for the other's reply. Each test that starts a second cell closes it in a finally block, and the
 * listener registered on the program's service is removed so later tests do not see it.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.failover.FailoverMessageListener;
import com.vmware.ssdc.backendbase.failover.FailoverMessageService;
import com.vmware.ssdc.backendbase.failover.FailoverMessageServiceException;
import com.vmware.ssdc.backendbase.failover.IMessage;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;

/**
 * Messages between the test program's cell and a second cell over the failover topic.
 */
public class FailoverMessageServiceImplTest {

   private static ApplicationContext context;
   private static FailoverMessageService messageService;
   private static CellManager cellManager;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      messageService = (FailoverMessageService) context.getBean("failoverMessageService");
      cellManager = (CellManager) context.getBean("cellManager");
   }

   /** Keeps what it receives; answers "echo:" + the payload when asked to. */
   private static class Recorder implements FailoverMessageListener {
      /**
       * A random id per instance lets each Recorder register separately, and one that was never
       * registered stays unknown to the service.
       */
      final String id = "recorder-" + UUID.randomUUID();
      final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
      final FailoverMessageService replyThrough;

      Recorder(FailoverMessageService replyThrough) {
         this.replyThrough = replyThrough;
      }

      @Override
      public String getIdentifier() {
         return id;
      }

      @Override
      public void onMessage(IMessage message) {
         String payload = String.valueOf(message.getPayload());
         received.add(payload);
         if (payload.startsWith("ask:")) {
            // The reply names the sending instance, so the sender can check that its own id came
            // through.
            replyThrough.reply("echo:" + payload + " from " + message.getSourceInstanceId(), message);
         }
      }

      String next() throws InterruptedException {
         // Waits up to five seconds and gives null on timeout, which then fails the equality
         // checks.
         return received.poll(5, TimeUnit.SECONDS);
      }
   }

   @Test
   public void cellsSendToOneOrAllAndReply() throws Exception {
      SecondCell second = new SecondCell(context, "msg-" + UUID.randomUUID().toString().substring(0, 8));
      Recorder here = new Recorder(messageService);
      Recorder there = new Recorder(second.messageService);
      messageService.registerListener(here);
      second.messageService.registerListener(there);
      try {
         Serializable reply = messageService.sendAndWaitForReply("ask:1", second.instanceId(), 5000);
         // The second cell's recorder answers, and its reply names this cell as the source.
         assertEquals("echo:ask:1 from " + cellManager.getCurrentCellInstanceId(), reply);
         assertEquals("ask:1", there.next());

         messageService.send("one", second.instanceId());
         assertEquals("one", there.next());

         // sendAll from the second cell reaches both recorders, including the sender's own.
         second.messageService.sendAll("all");
         assertEquals("all", here.next());
         assertEquals("all", there.next());
         // After the broadcast is taken, a short pause lets any stray delivery arrive; here should
         // have received only the broadcast and none of the directed messages.
         Thread.sleep(200);
         assertTrue("a message reached a cell it was not sent to", here.received.isEmpty());
      } finally {
         messageService.unregisterListener(here);
         second.close();
      }
   }

   @Test
   public void badTargetsSilentCellsAndUnknownListenersAreRefused() throws Exception {
      try {
         // A negative id is rejected outright, and 0 is refused for a reply, since the failure
         // message treats it as addressing all cells.
         messageService.send("x", -1);
         fail("negative instance id accepted");
      } catch (IllegalArgumentException expected) {
      }
      try {
         messageService.sendAndWaitForReply("x", 0, 1000);
         fail("a reply from all cells was awaited");
      } catch (IllegalArgumentException expected) {
      }
      try {
         // No cell has this id, so the wait ends in a TimeoutException after 300 ms.
         messageService.sendAndWaitForReply("x", Integer.MAX_VALUE, 300);
         fail("a cell that does not exist replied");
      } catch (TimeoutException expected) {
      }
      try {
         // A fresh Recorder was never registered, so removing it fails.
         messageService.unregisterListener(new Recorder(messageService));
         fail("an unknown listener was unsubscribed");
      } catch (FailoverMessageServiceException expected) {
      }
   }

   @Test
   public void activeMqMonitorEchoesToEveryActiveCell() throws Exception {
      SecondCell second = new SecondCell(context, "echo-" + UUID.randomUUID().toString().substring(0, 8));
      ActiveMQMonitorTimerTask secondMonitor =
            new ActiveMQMonitorTimerTask(second.messageService, second.cellManager, 5000);
      // Registered on the second cell so that cell answers the program's monitor.
      second.messageService.registerListener(secondMonitor);
      try {
         // the program's own monitor answers on this cell
         ActiveMQMonitorTimerTask monitor = new ActiveMQMonitorTimerTask(messageService, cellManager, 5000);
         monitor.run();
         // The monitor reports through the text of the Global logger.
         String global = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.ACTIVEMQ, "Global").toString();
         assertTrue(global, global.contains("isHealthy=true"));
         assertTrue(global, global.contains("unreachableCells=0"));

         // a cell that stopped listening is reported
         second.messageService.destroy();
         // Shortened so the wait for the now silent cell ends quickly.
         monitor.setSendTimeoutMs(500);
         monitor.run();
         global = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.ACTIVEMQ, "Global").toString();
         assertTrue(global, global.contains("isHealthy=false"));
         assertTrue(global, global.contains("unreachableCells=1"));
      } finally {
         second.close();
      }
   }
}
