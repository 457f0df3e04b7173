package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityExecutor;
import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

import java.util.Collection;

/**
 * An activity executor that also takes the task references an activity serves, and maps a task
 * activity's future back to its task reference.
 */
public interface TaskActivityExecutor extends ActivityExecutor {

    /**
     * Submits an activity to perform the given module task.
     */
    <T> ActivityFuture<T> submit(Activity<T> activity, ActivityExecutionState<T> executionState, Collection<EntityRef> taskRefs);

    /**
     * Converts the ActivityFuture resulting from a Task Activity to the legacy EntityRef.
     */
    EntityRef convert(ActivityFuture<?> activityFuture);
}
