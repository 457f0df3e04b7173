package com.vmware.vcloud.activity;

import com.vmware.vcloud.activity.executors.ActivityExecutionState;

/**
 * A unit of background work that runs as a sequence of phases. An {@link ActivityExecutor} runs
 * the phases one after the other; between two phases it may wait for futures.
 *
 * @param <T> the type of the activity's result
 */
public interface Activity<T> {

   /** Whether the future of this activity may be cancelled. */
   boolean isCancelable();

   /** What to run first. */
   ActivityPhase getFirstPhase();

   /**
    * Runs the phase that phase names, with the given state, and returns what comes next.
    */
   ActivityPhase runPhase(ActivityPhase phase, ActivityExecutionState<T> state) throws Exception;
}
