package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.context.CallContext;
import com.vmware.vcloud.context.CallContextHolder;

import java.util.Date;

import org.apache.commons.lang.time.StopWatch;

/**
 * Group Diagnostics related to execution of a Job.
 */
public class TaskExecutionJobDiagnostics {

   static final int MAX_SAMPLES = 100;

   static final String PENDING_TIME = "pendingTime";

   /**
    * Set by before() and cleared by after(), so it is non-null only between those two calls.
    * Because one field is shared, a single instance must not run before/after pairs that overlap.
    */
   private StopWatch stopWatch;

   private boolean clearCallContext = true;

   private static DiagnosticsLogger globalDiagnostics;

   /**
    * Diagnostics logger used to track jobs of the specific type.
    */
   private final DiagnosticsLogger diagnostics;

   static {
      // The shared "Summary" logger collects figures across every task name. The per-instance
      // loggers below collect figures for one task name each.
      DiagnosticsLoggerFactory factory = DiagnosticsLoggerFactory.getInstance();
      globalDiagnostics = factory.getLogger(ComponentType.TASK_EXECUTION_JOBS, "Summary");
   }

   /**
    * Instantiates a new task execution job diagnostics.
    *
    * @param taskName
    *           the task name
    */
   public TaskExecutionJobDiagnostics(final String taskName) {
      final DiagnosticsLoggerFactory factory = DiagnosticsLoggerFactory.getInstance();
      this.diagnostics = factory.getLogger(ComponentType.TASK_EXECUTION_JOBS, taskName);
      // Every constructor call sets the same cap again on the shared logger, so repeating it is
      // harmless.
      globalDiagnostics.setMaxSamples(PENDING_TIME, MAX_SAMPLES);
      this.diagnostics.setMaxSamples("executionTime", MAX_SAMPLES);
      this.diagnostics.setMaxSamples(PENDING_TIME, MAX_SAMPLES);
   }

   /**
    * Put sample in the statistics related to the pending time, this is the time from the moment the job was queued for
    * execution till this moment.
    *
    * @param taskId
    *           task id of the task
    * @param taskSubmitTime
    *           is the time when task previously was triggered for execution.
    */
   public void samplePendingTime(final BaseObjectId taskId, final Date taskSubmitTime) {
      // Wall-clock milliseconds between submission and now. For example, submitted at 12:00:00.000
      // and sampled at 12:00:02.500 gives 2500. The result is negative if taskSubmitTime is later
      // than the local clock, and a null taskSubmitTime throws NullPointerException.
      long pendingTime = new Date().getTime() - taskSubmitTime.getTime();
      globalDiagnostics.sample(PENDING_TIME, "task-" + taskId, pendingTime, false);
      diagnostics.sample(PENDING_TIME, "task-" + taskId, pendingTime, false);
   }

   /**
    * Put sample in the global statistics related to number of retries.
    */
   public void taskRetried() {
      globalDiagnostics.increment("taskRetries");
   }

   /**
    * Put sample in the statistics related to number of tasks executed on this cell but supposed to be executed on the
    * other cell.
    */
   public void taskScheduledOnAnotherCell() {
      globalDiagnostics.increment("task scheduled on another cell");
   }

   /**
    * Put samples to the statistics before job execution.
    */
   public void before() {
      globalDiagnostics.increment("totalInvocations");
      globalDiagnostics.increment("currentInvocations");
      diagnostics.increment("totalInvocations");
      diagnostics.increment("currentInvocations");
      stopWatch = diagnostics.createStopWatch("executionTime", "");

      // Each run uses the thread's CallContext, or a new one if none is set, and exposes this
      // task's logger under "diagnostics" to code on the same thread.
      CallContext context = CallContextHolder.getCallContext();
      clearCallContext = (context == null);
      if (clearCallContext) {
         context = new CallContext();
         CallContextHolder.setCallContext(context);
      }
      context.put("diagnostics", diagnostics);

      // Started last so that counter updates and context setup are not counted in executionTime.
      stopWatch.start();
   }

   /**
    * Put samples to the statistics after job execution.
    *
    * @param failed
    *           the failed
    */
   public void after(final boolean failed) {
      // Requires a matching before(). Nulling the watch makes a second after() fail this
      // assertion, or throw NullPointerException when assertions are off.
      assert (stopWatch != null);
      stopWatch.stop();
      stopWatch = null;

      // Undoes the currentInvocations increments from before(). Both loggers must be decremented,
      // or the counts drift apart.
      diagnostics.decrement("currentInvocations");
      globalDiagnostics.decrement("currentInvocations");

      if (failed) {
         diagnostics.increment("totalFailed");
         globalDiagnostics.increment("totalFailed");
      }

      // Removes the context if before() installed it, so it does not leak to the next job on this
      // thread.
      if (clearCallContext) {
         CallContextHolder.clear();
      }
   }
}
