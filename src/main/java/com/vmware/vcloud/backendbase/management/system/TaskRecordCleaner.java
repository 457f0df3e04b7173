/*
 * An activity hook that closes out the job behind an activity once that activity ends, whether it
 * succeeds, fails with an exception it handled, or throws an uncaught one. Each callback reads the
 * job id from the activity execution state's handle. It passes the job to TaskCompletionRecorder
 * only if the job still exists and its status is not final. Because of that check, a job that is
 * already finished or has been removed is never recorded a second time.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityExecutorHookRegistry;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.ActivityState;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cleans up abandoned tasks. Should be used as an Activity hook.
 *
 */
public final class TaskRecordCleaner extends ActivityExecutorHookRegistry.AbstractActivityHook {
   /**
    * Injected by Spring. Every callback uses it once getUnfinishedJobId returns a non-null id.
    */
   @Autowired
   TaskCompletionRecorder taskCompletionRecorder;

   private static final Logger log = LoggerHelper.getLogger(TaskRecordCleaner.class);

   @Override
   public <T> void onActivitySuccess(Activity<T> activity, ActivityExecutionState<T> activityExecutionState, T result) {
      BaseObjectId jobId = getUnfinishedJobId(activityExecutionState);

      // A null id means the job is gone or already final, so the hook does nothing.
      if (jobId != null) {
         log.debug("Finished task activity processing. Cleaning up the task.");
         // A null exception is how a successful run is recorded.
         taskCompletionRecorder.recordTaskExecuted(jobId, null);
      }
   }

   @Override
   public <T> void onActivityFailure(Activity<T> activity, ActivityExecutionState<T> activityExecutionState,
         ExecutionException executionException) {
      BaseObjectId jobId = getUnfinishedJobId(activityExecutionState);

      if (jobId != null) {
         log.info(executionException, "Handled exception during task activity processing. Ending the task.");
         taskCompletionRecorder.recordTaskExecuted(jobId, executionException);
      }
   }

   @Override
   public <T> void onUncaughtException(Activity<T> activity, ActivityPhase activityPhase,
         ActivityExecutionState<T> activityExecutionState, ExecutionException executionException) {
      BaseObjectId jobId = getUnfinishedJobId(activityExecutionState);

      if (jobId != null) {
         log.info(executionException, "Unhandled exception during task activity processing. Ending the task.");
         // Uncaught exceptions go to recordTaskInternalError rather than recordTaskExecuted,
         // keeping them apart from failures the activity handled itself.
         taskCompletionRecorder.recordTaskInternalError(jobId, executionException);
      }
   }

   /**
    * Get job ID from the activity execution state. Returns jobId only if job is not in final state, and null if the job
    * was already finished or removed.
    */
   private BaseObjectId getUnfinishedJobId(ActivityState activityExecutionState) {
      // The handle URI is treated as the job's URI and turned directly into a BaseObjectId.
      final URI jobURI = activityExecutionState.getHandle();

      BaseObjectId jobId = BaseObjectId.from(jobURI);

      CJob job = CJob.findJob(jobId);
      // Missing and final jobs both map to null, which turns all three callbacks into no-ops for
      // them.
      if (job == null || CJob.isJobStatusFinal(job.getStatus())) {
         return null;
      }

      return jobId;
   }

}
