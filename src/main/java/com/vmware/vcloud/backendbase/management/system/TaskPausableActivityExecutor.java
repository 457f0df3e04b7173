package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityDao;
import com.vmware.vcloud.activity.ActivityExecutor;
import com.vmware.vcloud.activity.ActivityExecutorHookRegistry;
import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.activity.executors.ActivityFutureTask;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.common.model.CloudURI;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.ResumeInterruptedActivity;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * A pausable {@link ActivityExecutor} that enqueues submitted Activities while in standby and
 * resumes them afterwards.
 */
final class TaskPausableActivityExecutor implements ActivityExecutor, PausableActivityExecutor {

   /**
    * Holds what is needed to resubmit an Activity that was enqueued during standby. The future is
    * held only weakly. Once a caller drops it, the entry can be collected, and the Activity is
    * then resumed from persistent storage instead of from memory.
    */
   private static final class ActivityFutureTaskTracker<T> {
      private final Activity<T> activity;

      private final ActivityExecutionState<T> activityExecutionState;

      private final WeakReference<ActivityFutureTask<T>> activityFutureTaskRef;

      public ActivityFutureTaskTracker(final Activity<T> anActivity,
            final ActivityExecutionState<T> anActivityExecutionState,
            final ActivityFutureTask<T> anActivityFutureTask) {
         this.activity = anActivity;
         this.activityExecutionState = anActivityExecutionState;
         this.activityFutureTaskRef = new WeakReference<ActivityFutureTask<T>>(anActivityFutureTask);
      }
   }

   /**
    * Listen for the completion of an {@link Activity}.
    *
    * This listener is used for two purposes: 1) It removes itself from the
    * {@link ActivityExecutionState} when the {@link Activity} completes; 2) It
    * decrements the running Activity count.
    */
   private final class CompletedActivityEventListener implements ActivityEventListener {

      /**
       * Used only in the completion log message.
       */
      private final Class<? extends Activity<?>> activityClass;

      /**
       * Weak so that the listener does not keep the execution state reachable.
       */
      private final WeakReference<ActivityExecutionState<?>> activityExecutionState;

      /**
       * Ensures runningActivityCount is decremented at most once per listener.
       */
      private final AtomicBoolean fired = new AtomicBoolean();

      public CompletedActivityEventListener(final Class<? extends Activity<?>> anActivityClass,
            final ActivityExecutionState<?> anActivityExecutionState) {
         this.activityClass = anActivityClass;
         this.activityExecutionState = new WeakReference<ActivityExecutionState<?>>(anActivityExecutionState);
      }

      @Override
      public void onActivityEvent(final Object eventEmitter, final ActivityEvent activityEvent) {
         // Only terminal events count. Every other event type is ignored and leaves the count
         // unchanged.
         if (activityEvent instanceof ResultActivityEvent || activityEvent instanceof ExceptionActivityEvent) {
            // We only want to perform these steps once even though the
            // Activity should only emit a single
            // ResultActivityEvent or ExceptionActivityEvent. This guards
            // against the rare, but
            // possible bug that an Activity emits more than one of these
            // events during its lifetime.
            if (this.fired.compareAndSet(false, true)) {
               // Remove this listener from the ActivityExecutionState to
               // allow the listener to be GC'd.
               final ActivityExecutionState<?> activityState = this.activityExecutionState.get();
               if (activityState != null) {
                  activityState.removeEventListener(this);
               }

               // Pairs with the increment made in submitActivity or runFullRecovery.
               final int runningCount = runningActivityCount.decrementAndGet();

               logger.debug("Running Activity complete. Total running Activities: {0}. {1}, {2}.", runningCount,
                     this.activityClass, activityState);
            }
         }
      }
   }

   private static Logger logger = LoggerHelper.getLogger(TaskPausableActivityExecutor.class.getName());

   /**
    * Minutes, used both as the initial delay and as the period. Compaction first runs 5 minutes
    * after entering standby and then every 5 minutes.
    */
   private static final int COMPACTION_PERIOD = 5;

   @Autowired
   private ActivityDao activityDao;

   /**
    * Individual calls are synchronized. Iteration must still hold the list's own monitor, as
    * compact() and resume() do, or a concurrent add can fail the iteration.
    */
   private final List<ActivityFutureTaskTracker<?>> activityFutureTaskTrackers = Collections
         .synchronizedList(new ArrayList<ActivityFutureTaskTracker<?>>());

   /**
    * Empty until setActivityHooks is called, so enqueuing runs no hook callbacks by default.
    */
   private Collection<ActivityExecutorHookRegistry.ActivityHook> activityHooks = Collections.emptyList();

   private ScheduledExecutorService compactionExecutorService;

   private ActivityTemplate delegateActivityTemplate;

   private ActivityExecutor delegateActivityExecutor;

   private String frameworkToken;

   private final AtomicInteger runningActivityCount = new AtomicInteger();

   /**
    * Set when compaction removes a tracker whose future was collected, so resume still runs full
    * recovery for it.
    */
   private final AtomicBoolean compactedEntries = new AtomicBoolean();

   /**
    * Starts false, so submissions go straight to the delegate until standby() is called.
    */
   private final AtomicBoolean standby = new AtomicBoolean();

   /**
    * Remembers the compaction schedule so that a later standby() reuses a still-running schedule
    * instead of starting a second one.
    */
   private final AtomicReference<ScheduledFuture<?>> pausedTaskProcessorFuture = new AtomicReference<ScheduledFuture<?>>();

   @Override
   public int getRunningActivityCount() {
      return this.runningActivityCount.get();
   }

   @Override
   public boolean isStandby() {
      return this.standby.get();
   }

   @Override
   public synchronized void resume() {
      // compareAndSet makes resume a no-op when the executor is not in standby, so repeated calls
      // never resubmit twice. The flag is cleared before resubmitting because submitActivity
      // asserts that the executor is not in standby.
      if (this.standby.compareAndSet(true, false)) {
         logger.debug("Resuming scheduling.");

         // Holding the list's monitor keeps compact() from running while the trackers are
         // resubmitted and cleared.
         synchronized (this.activityFutureTaskTrackers) {
            final boolean fullRecoveryRequired = this.resumePausedActivities() | this.compactedEntries.getAndSet(false);
            if (fullRecoveryRequired) {
               logger.debug("Running full recovery");
               runFullRecovery();
            }
            else {
               logger.trace("Full recovery not required for resume cycle");
            }
         }
      }
   }

   /**
    * Property setter for <code>activityHooks</code>.
    *
    * @param activityHooks
    *           the Collection of {@link ActivityExecutorHookRegistry.ActivityHook}s to set
    */
   @Required
   public void setActivityHooks(final Collection<ActivityExecutorHookRegistry.ActivityHook> activityHooks) {
      this.activityHooks = activityHooks;
   }

   @Required
   public void setCompactionExecutorService(final ScheduledExecutorService compactionExecutorService) {
      this.compactionExecutorService = compactionExecutorService;
   }

   /**
    * Property setter for <code>delegateActivityExecutor</code>.
    *
    * @param delegateActivityExecutor
    *           the delegateActivityExecutor to set
    */
   @Required
   public void setDelegateActivityExecutor(final ActivityExecutor delegateActivityExecutor) {
      this.delegateActivityExecutor = delegateActivityExecutor;
   }

   /**
    * Property setter for <code>delegateActivityTemplate</code>.
    *
    * @param delegateActivityTemplate
    *           the delegateActivityTemplate to set
    */
   @Required
   public void setDelegateActivityTemplate(final ActivityTemplate delegateActivityTemplate) {
      this.delegateActivityTemplate = delegateActivityTemplate;
   }

   /**
    * Property setter for <code>frameworkToken</code>.
    *
    * @param frameworkToken
    *           the frameworkToken to set
    */
   @Required
   public void setFrameworkToken(final String frameworkToken) {
      this.frameworkToken = frameworkToken;
   }

   @Override
   public synchronized void standby() {
      // Only the transition into standby schedules compaction. A repeated standby() does nothing.
      if (this.standby.compareAndSet(false, true)) {
         logger.debug("Entering standby.");

         final ScheduledFuture<?> runningFuture = this.pausedTaskProcessorFuture.get();
         // A fixed-rate schedule counts as done only after it is cancelled or one of its runs
         // throws. Otherwise the existing schedule keeps running and is reused.
         if ((runningFuture != null) && !runningFuture.isDone()) {
            logger.debug("Paused task processing thread is still running");
         }
         else {
            logger.debug("Starting paused task processing Activity");

            final ScheduledFuture<?> future = this.compactionExecutorService.scheduleAtFixedRate(new Runnable() {
               @Override
               public void run() {
                  TaskPausableActivityExecutor.this.compact();
               }
            }, COMPACTION_PERIOD, COMPACTION_PERIOD, TimeUnit.MINUTES);

            this.pausedTaskProcessorFuture.set(future);
         }
      }
   }

   /**
    * Synchronized with standby() and resume(), so an Activity cannot be enqueued after resume()
    * has drained the trackers. Such an Activity would stay paused.
    */
   @Override
   public synchronized <T> ActivityFuture<T> submit(final Activity<T> activity,
      final ActivityExecutionState<T> activityState) {
      if (this.isStandby()) {
         return this.enqueueActivity(activity, activityState);
      }
      else {
         return (ActivityFuture<T>)this.submitActivity(activity, activityState);
      }
   }

   /**
    * Set the ActivityDao dependency
    *
    * @param activityDao
    *           the ActivityDao to set
    */
   void setActivityDao(final ActivityDao activityDao) {
      this.activityDao = activityDao;
   }

   /**
    * Remove dead references to {@link ActivityFutureTask}s from the collection
    * of {@link ActivityFutureTaskTracker}s.
    */
   private void compact() {
      synchronized (this.activityFutureTaskTrackers) {
         final int originalSize = this.activityFutureTaskTrackers.size();
         logger.debug("Beginning compaction of {0} ActivityFutures", originalSize);

         final Iterator<ActivityFutureTaskTracker<?>> iter = this.activityFutureTaskTrackers.iterator();

         while (iter.hasNext()) {
            final ActivityFutureTaskTracker<?> activityFutureTaskTracker = iter.next();
            if (activityFutureTaskTracker.activityFutureTaskRef.get() == null) {
               iter.remove();
               this.compactedEntries.set(true);
            }
         }

         logger.debug("Finished compacting ActivityFutures. Original size: {0}, Current size: {1}, Removed: {2}",
            originalSize, this.activityFutureTaskTrackers.size(),
            (originalSize - this.activityFutureTaskTrackers.size()));
      }
   }

   /**
    * Persists the Activity under frameworkToken before creating its future. This is the same token
    * that runFullRecovery resumes from when the in-memory tracker is lost.
    */
   private <T> ActivityFutureTask<T> enque(final Activity<T> activity,
         final ActivityExecutionState<T> activityExecutionState) {
      this.activityDao.insert(activity, activityExecutionState, this.frameworkToken);
      return ActivityFutureTask.create(activityExecutionState, activity.isCancelable());
   }

   /**
    * Enqueue an {@link Activity}.
    *
    * Pause the activity till the system comes out of standby
    * <p>
    * This method is only invoked when in standby.
    * </p>
    *
    * @param activity
    *           the {@link Activity} to enqueue
    * @param activityExecutionState
    *           the {@link ActivityExecutionState} for this {@link Activity}
    * @return {@link ActivityFutureTask}
    */
   private <T> ActivityFuture<T> enqueueActivity(final Activity<T> activity,
         final ActivityExecutionState<T> activityExecutionState) {
      assert this.isStandby() : "enqueueActivity must be invoked while in standby mode";

      logger.debug("Standby mode active. Enqueuing Activity: {0}, {1}", activity.getClass(), activityExecutionState);

      // Perform our activity hook callbacks.
      for (final ActivityExecutorHookRegistry.ActivityHook activityHook : this.activityHooks) {
         // A failing hook is logged at trace level and skipped, so it can block neither the
         // enqueue nor the remaining hooks.
         try {
            activityHook.onActivitySubmit(activity, activityExecutionState);
         }
         catch (final Exception e) { // NOPMD
            logger.trace(e, "Unable to execute ActivityHook: {0}", activityHook);
         }
      }
      // Write the activity to DAO

      ActivityFutureTask<T> future = this.enque(activity, activityExecutionState);

      final ActivityFutureTaskTracker<T> activityFutureTaskTracker =
            new ActivityFutureTaskTracker<T>(activity, activityExecutionState, future);

      // Tracked only after the DAO insert succeeds. If the insert throws, nothing is tracked and
      // the exception reaches the caller.
      this.activityFutureTaskTrackers.add(activityFutureTaskTracker);
      return future;
   }

   /**
    * Resume all paused {@link Activity}s.
    * <p>
    * This method is only invoked when not in standby
    * </p>
    *
    * @return true if paused Activities exist and were garbage collected.
    *         Otherwise, false
    */
   private boolean resumePausedActivities() {
      assert !this.standby.get() : "ActivityExecutor must not be in standby mode";

      // Count the entries whose futures were garbage collected.
      int garbageCollectedEntryCount = 0;

      // The caller already holds the list's monitor through resume(), so this iteration is
      // guarded.
      for (final ActivityFutureTaskTracker<?> activityFutureTaskTracker : this.activityFutureTaskTrackers) {

         final ActivityFutureTask<?> future = activityFutureTaskTracker.activityFutureTaskRef.get();

         if (future != null) {
            logger.debug("Resuming paused Activity. {0}, {1}", activityFutureTaskTracker.activity.getClass(),
               activityFutureTaskTracker.activityExecutionState);

            this.submitActivity(activityFutureTaskTracker.activity, activityFutureTaskTracker.activityExecutionState);
         }
         else {
            // A cleared reference means the caller has released its future. For example, 3 live
            // and 2 cleared entries resubmit 3 Activities and return true, which triggers full
            // recovery.
            ++garbageCollectedEntryCount;
         }
      }

      logger.debug("Garbage collector found {0} Paused Activities. Resume will occur from persistent storage: {1}",
         garbageCollectedEntryCount, (garbageCollectedEntryCount > 0));

      // Cleared in every case. Entries whose futures were collected are left to full recovery from
      // storage.
      this.activityFutureTaskTrackers.clear();

      return (garbageCollectedEntryCount > 0);
   }

   /**
    * Start full data recovery from persistent storage for the
    * {@code frameworkToken}. The recovery will
    * occur in a separate thread and therefore not block the calling thread.
    * <p>
    * This method is only invoked when not in standby
    * </p>
    */
   private void runFullRecovery() {
      assert !this.standby.get() : "ActivityExecutor must not be in standby mode";

      // Kick off the recovery Activity in a separate thread to avoid blocking
      // the calling thread.
      final ResumeInterruptedActivity.ResumeState resumeState =
            new ResumeInterruptedActivity.ResumeState(CloudURI.from(UUID.randomUUID()), this.frameworkToken);

      final ActivityFuture<Void> future =
            this.delegateActivityTemplate.run(ResumeInterruptedActivity.class, resumeState);

      // Increment the running Activity count to account for this Activity.
      this.runningActivityCount.incrementAndGet();

      // Add a listener to decrement the running Activity count when the
      // Activity completes.
      future.addEventListener(new CompletedActivityEventListener(ResumeInterruptedActivity.class,
         resumeState.toActivityExecutionState()));
   }

   /**
    * Submit the provided {@link Activity} to the delegate
    * {@link ActivityExecutor}.
    * <p>
    * This method is only invoked when not in standby.
    * </p>
    *
    * @param activity
    *           the {@link Activity} to submit
    * @param activityExecutionState
    *           the {@link ActivityExecutionState} to use when executing the
    *           {@code activity}
    * @return the {@link ActivityFuture} returned by the delegate
    *         {@link ActivityExecutor}
    */
   private <T> ActivityFuture<?> submitActivity(final Activity<?> activity,
         final ActivityExecutionState<?> activityExecutionState) {
      assert !this.isStandby() : "submitActivity must be invoked while not in standby mode";

      // The unchecked casts are consistent because the Activity and its state always come from the
      // same submit or tracker entry. If the delegate throws, the running count is not
      // incremented.
      final ActivityFuture<T> future = this.delegateActivityExecutor.submit((Activity<T>)activity,
            (ActivityExecutionState<T>)activityExecutionState);

      // Increment the running Activity count.
      final long currentRunningCount = this.runningActivityCount.incrementAndGet();

      logger.debug("Successfully submitted Activity. Total running Activities: {0}", currentRunningCount);

      final Class<Activity<?>> activityClass = (Class<Activity<?>>)activity.getClass();

      // Add a listener to decrement the running count when the Activity
      // completes.
      future.addEventListener(new CompletedActivityEventListener(activityClass, activityExecutionState));
      return future;
   }
}
