/*
 * Executes activities phase by phase on a scheduled thread pool. submit removes the activity from
 * the store if one is set, fires the submit hooks, creates the future and queues a Run. Run loops
 * in one thread from phase to phase until the activity is cancelled, ends, fails or must wait.
 * When it must wait, it reschedules itself with its current phase instead of blocking. Results and
 * failures go to the hooks first and then to the state's final event, which completes the future.
 */
package com.vmware.vcloud.activity.executors;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityDao;
import com.vmware.vcloud.activity.ActivityExecutor;
import com.vmware.vcloud.activity.ActivityExecutorHookRegistry;
import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs activities on a pool of threads. The phases of an activity run one after the other; a phase
 * that waits for futures is run again, on some pool thread, once they are all done (they are
 * looked at every second), so waiting holds no thread. The thread's conversation is cleared after
 * each stretch of work.
 */
public class ThreadPoolActivityExecutor implements ActivityExecutor {

   private static final Logger log = LoggerHelper.getLogger(ThreadPoolActivityExecutor.class);

   /**
    * Delay before a waiting phase's futures are checked again, so a phase starts up to about one
    * second after its last future is done.
    */
   private static final long WAIT_POLL_MILLIS = 1000L;

   private final ScheduledExecutorService pool;

   private ActivityExecutorHookRegistry hookRegistry = new ActivityExecutorHookRegistry();

   private ActivityDao activityDao;

   public ThreadPoolActivityExecutor(final String threadNamePrefix, int poolSize) {
      pool = Executors.newScheduledThreadPool(poolSize, new ThreadFactory() {
         private final AtomicInteger count = new AtomicInteger();

         @Override
         public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadNamePrefix + "-" + count.incrementAndGet());
            // Daemon threads don't keep the JVM alive, so activities still running at exit are
            // dropped.
            thread.setDaemon(true);
            return thread;
         }
      });
   }

   public void setHookRegistry(ActivityExecutorHookRegistry hookRegistry) {
      this.hookRegistry = hookRegistry;
   }

   /**
    * Optional. When set, an activity submitted here is removed from the store, so that a later
    * recovery from the store does not run it a second time.
    */
   public void setActivityDao(ActivityDao activityDao) {
      this.activityDao = activityDao;
   }

   /** Stops the threads; activities not finished stay unfinished. */
   public void shutdown() {
      pool.shutdownNow();
   }

   @Override
   public <T> ActivityFuture<T> submit(Activity<T> activity, ActivityExecutionState<T> state) {
      if (activityDao != null) {
         // This runs before anything else, so an exception from delete stops the submit before any
         // hook fires or the activity starts.
         activityDao.delete(state.getHandle());
      }
      hookRegistry.fireSubmit(activity, state);
      ActivityFutureTask<T> future = ActivityFutureTask.create(state, activity.isCancelable());
      // A late listener still receives the final event, so queueing the run after creating the
      // future can't lose the outcome.
      pool.execute(new Run<T>(activity, state, activity.getFirstPhase()));
      log.debug("Submitted activity {0}, {1}", activity.getClass().getName(), state);
      return future;
   }

   private final class Run<T> implements Runnable {
      private final Activity<T> activity;
      private final ActivityExecutionState<T> state;
      private ActivityPhase phase;

      Run(Activity<T> activity, ActivityExecutionState<T> state, ActivityPhase phase) {
         this.activity = activity;
         this.state = state;
         this.phase = phase;
      }

      @Override
      public void run() {
         try {
            while (true) {
               // Checked before every phase, including after each wait, so a cancel takes effect
               // at the next phase boundary. No event or hook is fired on this path.
               if (state.isCancelRequested()) {
                  log.debug("Activity {0} cancelled before {1}", state, phase);
                  return;
               }
               if (phase.isFinal()) {
                  complete();
                  return;
               }
               // The same Run, with the same phase, goes back to the pool and frees this thread.
               // The next run starts again from the cancel check.
               if (phase.isWaiting()) {
                  pool.schedule(this, WAIT_POLL_MILLIS, TimeUnit.MILLISECONDS);
                  return;
               }
               // Set before the phase runs so that the phase can read the futures it waited for;
               // for a phase without futures this is the empty map.
               state.setSupervisedFutures(phase.getFutures());
               ActivityPhase current = phase;
               try {
                  phase = activity.runPhase(current, state);
                  if (phase == null) {
                     throw new NullPointerException("No next phase from " + current);
                  }
               } catch (Throwable t) {
                  log.debug(t, "Activity {0} failed in {1}", state, current);
                  ExecutionException e = new ExecutionException(t);
                  hookRegistry.fireUncaughtException(activity, current, state, e);
                  state.fireEvent(new ExceptionActivityEvent(e));
                  return;
               }
            }
         } finally {
            // Runs on every exit from run: completion, cancel, rescheduling or failure.
            ConversationFactory.clearThreadLocal();
         }
      }

      @SuppressWarnings("unchecked")
      private void complete() {
         // The failure only chooses the branch here; a partial result given with a failure is not
         // passed on.
         if (phase.getFailure() == null) {
            T result = (T) phase.getResult();
            hookRegistry.fireSuccess(activity, state, result);
            state.fireEvent(new ResultActivityEvent(result));
         } else {
            ExecutionException e = new ExecutionException(phase.getFailure());
            hookRegistry.fireFailure(activity, state, e);
            state.fireEvent(new ExceptionActivityEvent(e));
         }
      }
   }
}
