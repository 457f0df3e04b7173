package com.vmware.vcloud.activity;

import com.vmware.vcloud.activity.executors.ActivityExecutionState;

/**
 * Runs activities.
 */
public interface ActivityExecutor {

   <T> ActivityFuture<T> submit(Activity<T> activity, ActivityExecutionState<T> activityExecutionState);
}
