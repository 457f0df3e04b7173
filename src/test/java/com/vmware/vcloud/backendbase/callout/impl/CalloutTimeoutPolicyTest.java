/*
 * Runs the callout timeout job on demand through the Quartz scheduler. Two endpoints with a 1 ms
 * timeout are bound, so each collaboration has expired by the time the job is triggered. The
 * RESUME action of the first endpoint hands the task on to the second, and that endpoint's FAIL
 * action ends the task as a failure with its timeout message. The class reuses CalloutHoldTest's
 * static setup, subscriber and helpers, which is why start and stop call through to it.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTimeoutAction;

/**
 * The timeout job that CalloutTimeoutPolicyConfig schedules, fired at once instead of waiting for
 * its minute.
 */
public class CalloutTimeoutPolicyTest {

   private static Scheduler scheduler;

   @BeforeClass
   public static void start() throws Exception {
      // Opens this class's JMS subscriber. It also fetches the beans and registers the executor,
      // unless an earlier class in the run already did.
      CalloutHoldTest.start();
      scheduler = TestProgram.start().getBean("scheduler", Scheduler.class);
   }

   @AfterClass
   public static void stop() throws Exception {
      CalloutHoldTest.stop();
   }

   @Test
   public void expiredCollaborationsGetTheirEndpointsTimeoutAction() throws Exception {
      CalloutEndpointModel first = CalloutHoldTest.bind("approval", 1, CalloutTimeoutAction.RESUME);
      CalloutEndpointModel second = CalloutHoldTest.bind("compliance", 1, CalloutTimeoutAction.FAIL);
      try {
         EntityRef[] taskRef = new EntityRef[1];
         Future<URI> run = CalloutHoldTest.runTask(taskRef);
         CalloutCollaborationModel c1 = CalloutHoldTest.active(taskRef[0], first);
         CalloutHoldTest.notice(c1, "ACTIVE");
         // triggerJob fires the named job once in the default group on a scheduler thread. The
         // test therefore waits for the RESUMED notice rather than checking state right away.
         scheduler.triggerJob("calloutPolicy", Scheduler.DEFAULT_GROUP);
         CalloutHoldTest.notice(c1, "RESUMED");
         CalloutCollaborationModel c2 = CalloutHoldTest.active(taskRef[0], second);
         CalloutHoldTest.notice(c2, "ACTIVE");

         // The second trigger finds the second endpoint's collaboration expired in the same way,
         // since it too has a 1 ms timeout.
         scheduler.triggerJob("calloutPolicy", Scheduler.DEFAULT_GROUP);
         CalloutHoldTest.notice(c2, "FAILED");
         run.get(20, TimeUnit.SECONDS);
         // The FAIL timeout action ends the task the same way a fail from the endpoint does:
         // abortTask with revert false.
         assertEquals("abort:false " + taskRef[0].getId(), CalloutHoldTest.executed.poll(5, TimeUnit.SECONDS));
         CJob job = CalloutHoldTest.job(taskRef[0]);
         assertEquals(JobStatus.STATUS_FAILURE, job.getStatus());
         // The job's user message is the endpoint's timeout message, which the endpoint builder
         // derives from the name "compliance".
         assertEquals("compliance timed out", job.getUIUserMessage());
      } finally {
         CalloutHoldTest.drop(first, second);
      }
   }
}
