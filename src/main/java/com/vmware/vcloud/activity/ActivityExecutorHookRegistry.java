/*
 * Keeps an ordered list of activity hooks and passes each life-cycle callback on to all of them.
 * ThreadPoolActivityExecutor calls fireSubmit when an activity is handed over. Unless the activity
 * is cancelled, it then calls one of fireSuccess, fireFailure or fireUncaughtException as the
 * activity ends. Every fire method walks the same list in registration order and wraps each hook
 * call on its own. A RuntimeException from one hook is logged together with the hook and the
 * state, and the loop goes on to the next hook. An Error is not caught and leaves the fire method.
 */
package com.vmware.vcloud.activity;

import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The hooks an executor calls around the activities it runs. A failing hook is logged and does not
 * keep the other hooks or the activity from going on.
 */
public class ActivityExecutorHookRegistry {

   /** Callbacks around the life of an activity. */
   public interface ActivityHook {

      <T> void onActivitySubmit(Activity<T> activity, ActivityExecutionState<T> activityExecutionState);

      <T> void onActivitySuccess(Activity<T> activity, ActivityExecutionState<T> activityExecutionState, T result);

      /** The activity finished with a failure of its own. */
      <T> void onActivityFailure(Activity<T> activity, ActivityExecutionState<T> activityExecutionState,
            ExecutionException executionException);

      /** A phase of the activity threw. */
      <T> void onUncaughtException(Activity<T> activity, ActivityPhase activityPhase,
            ActivityExecutionState<T> activityExecutionState, ExecutionException executionException);
   }

   /** A hook that does nothing; override the callbacks you need. */
   public abstract static class AbstractActivityHook implements ActivityHook {

      /**
       * Each callback here has an empty body, so a subclass overrides only the events it needs,
       * and a hook that overrides nothing does nothing.
       */
      @Override
      public <T> void onActivitySubmit(Activity<T> activity, ActivityExecutionState<T> activityExecutionState) {
      }

      @Override
      public <T> void onActivitySuccess(Activity<T> activity, ActivityExecutionState<T> activityExecutionState,
            T result) {
      }

      @Override
      public <T> void onActivityFailure(Activity<T> activity, ActivityExecutionState<T> activityExecutionState,
            ExecutionException executionException) {
      }

      @Override
      public <T> void onUncaughtException(Activity<T> activity, ActivityPhase activityPhase,
            ActivityExecutionState<T> activityExecutionState, ExecutionException executionException) {
      }
   }

   private static final Logger log = LoggerHelper.getLogger(ActivityExecutorHookRegistry.class);

   /**
    * Holds the hooks in the order they were set. The fire methods iterate this list directly, so
    * replacing it while a fire method is iterating can make that iteration throw
    * ConcurrentModificationException.
    */
   private final List<ActivityHook> hooks = new ArrayList<ActivityHook>();

   public void setActivityHooks(Collection<ActivityHook> activityHooks) {
      // The list is cleared before copying, so the new collection replaces the old hooks rather
      // than adding to them. A null collection fails in addAll after the list has already been
      // emptied, which leaves no hooks.
      hooks.clear();
      hooks.addAll(activityHooks);
   }

   public <T> void fireSubmit(Activity<T> activity, ActivityExecutionState<T> state) {
      for (ActivityHook hook : hooks) {
         try {
            hook.onActivitySubmit(activity, state);
         } catch (RuntimeException e) {
            // The hook's failure is logged as a warning with its throwable, and the loop carries
            // on with the next hook; the caller never sees the exception.
            log.warn(e, "Activity hook {0} failed on submit of {1}", hook, state);
         }
      }
   }

   public <T> void fireSuccess(Activity<T> activity, ActivityExecutionState<T> state, T result) {
      for (ActivityHook hook : hooks) {
         try {
            hook.onActivitySuccess(activity, state, result);
         } catch (RuntimeException e) {
            log.warn(e, "Activity hook {0} failed on success of {1}", hook, state);
         }
      }
   }

   public <T> void fireFailure(Activity<T> activity, ActivityExecutionState<T> state, ExecutionException e) {
      for (ActivityHook hook : hooks) {
         try {
            hook.onActivityFailure(activity, state, e);
         } catch (RuntimeException x) {
            log.warn(x, "Activity hook {0} failed on failure of {1}", hook, state);
         }
      }
   }

   public <T> void fireUncaughtException(Activity<T> activity, ActivityPhase phase, ActivityExecutionState<T> state,
         ExecutionException e) {
      for (ActivityHook hook : hooks) {
         try {
            hook.onUncaughtException(activity, phase, state, e);
         } catch (RuntimeException x) {
            log.warn(x, "Activity hook {0} failed on uncaught exception of {1}", hook, state);
         }
      }
   }
}
