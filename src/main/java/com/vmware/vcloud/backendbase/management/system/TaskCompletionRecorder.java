package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * The task completion recorder records the results of task executions on the task's job, using a transaction independent of the Activity's transaction.
 */
interface TaskCompletionRecorder {

    /**
     * Records that the task was stopped while it was being pre-processed.
     * <ul>
     * <li>Clears the busy flags</li>
     * <li>Updates the job failure status with the specified error message</li>
     * <li>Deletes the task object</li>
     * </ul>
     */
    public void recordTaskStoppedAtPreProcessing(BaseObjectId jobId, String message, boolean revert);

    /**
     * Records that an error was caught inside the task and that it is unsafe to execute. This can occur if unexpected results were found in the task object.
     * <ul>
     * <li>Clears the busy flags</li>
     * <li>Updates the task failure status with an internal application error</li>
     * <li>Deletes the task object</li>
     * </ul>
     */
    public void recordTaskInternalError(BaseObjectId jobId, Throwable e);

    /**
     * Records the task completion status in the job.
     * <ul>
     * <li>Clears the busy flags</li>
     * <li>Updates the task completion status with the task execution status (SUCCESS or FAILURE w/ error)</li>
     * <li>Deletes the task object</li>
     * </ul>
     */
    void recordTaskExecuted(BaseObjectId jobId, Throwable error);

}
