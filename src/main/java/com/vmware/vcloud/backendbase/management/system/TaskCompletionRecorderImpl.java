/*
 * Records a task's final outcome on its job, clears the task's busy entities and deletes the task
 * record, all inside an isolated transaction. Each public entry point funnels into
 * recordTaskCompletionWithRetry. That method calls recordTaskCompletion in a loop, sleeping by a
 * random strategy after any failure, until one attempt returns normally. The type of the passed
 * value selects the job outcome: a Throwable marks the job failed, a String aborts or fails it
 * with that message depending on revert, and null marks success.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.ssdc.library.RandomSleepStrategy;
import com.vmware.ssdc.library.SleepStrategy;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactoryInterface;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Autowired;

class TaskCompletionRecorderImpl implements TaskCompletionRecorder {

    @Autowired
    private BusyObjectService busyObjectService;

    @Autowired
    private ConversationFactoryInterface conversationFactory;

    @Autowired
    private TaskDao taskDao;

    private static final Logger log = LoggerHelper.getLogger(TaskCompletionRecorderImpl.class);

    @Override
    public final void recordTaskStoppedAtPreProcessing(BaseObjectId jobId, String message, boolean revert) {

        // The message travels as a String, so recordTaskCompletion calls job.Abort when revert is
        // true and job.FailureWithMessage otherwise.
        recordTaskCompletionWithRetry(jobId, message, revert);

    }

    @Override
    public void recordTaskInternalError(BaseObjectId jobId, Throwable e) {

        // Passing the Throwable selects the updateFailedJob branch; revert is fixed to false and
        // is not consulted on that branch anyway.
        recordTaskCompletionWithRetry(jobId, e, false);
    }

    @Override
    public final void recordTaskExecuted(BaseObjectId jobId, Throwable error) {

        // A null error reaches the job.Success() branch; a non-null error is written to the job as
        // a failure.
        recordTaskCompletionWithRetry(jobId, error, false);

    }

    /**
     * Records the task completion, retrying with a random sleep until it succeeds.
     */
    private final void recordTaskCompletionWithRetry(BaseObjectId jobId, Object parameter, boolean revert) {

        final int DB_DOWN_INITIAL_BACKOFF_SECONDS = 2;
        final int DB_DOWN_MAX_BACKOFF_SECONDS = 2 * 60;

        // Bounds are given in milliseconds: 120000 as the maximum and 2000 as the initial backoff.
        final SleepStrategy strategy = new RandomSleepStrategy(1000 * DB_DOWN_MAX_BACKOFF_SECONDS, DB_DOWN_INITIAL_BACKOFF_SECONDS * 1000);

        long retryCount = 0L;

        // There is no retry limit and every Throwable is caught, so the caller's thread stays here
        // until one attempt completes; retryCount only feeds the log messages.
        while (true) { // retries until the completion is recorded
            retryCount++;
            try {
                recordTaskCompletion(jobId, parameter, revert);
                log.debug("Recorded completion of task ''{0}'' (retry count: {1})", jobId, retryCount);
                return;

            } catch (Throwable t) {
                log.warn(t, "Caught an exception while recording the completion of task ''{0}'' (retry count: {1}). Will try again.", jobId,
                retryCount);
                strategy.sleep();
            }
        }
    }

    private void recordTaskCompletion(final BaseObjectId jobId, final Object taskInfo, final boolean revert) {

        // Per the interface contract, this work runs in a transaction independent of the
        // activity's own, so committing or rolling back here does not touch the caller's
        // conversation.
        conversationFactory.executeIsolated(new RunnableContext<Void>() {
            @Override
            public Void run() {

                Conversation conversation = conversationFactory.getConversation();

                conversation.beginTransaction();

                try {

                    TaskModel taskModel = taskDao.findTaskForJob(jobId);

                    // Returning without throwing ends the retry loop, so a task that is already
                    // gone, for example after an earlier attempt committed, is not recorded twice.
                    if (taskModel == null) {

                        log.warn("Task ''{0}'' already deleted", jobId);

                        return null;
                    }

                    CJob job = CJob.findJob(jobId);

                    if (job != null) {

                        if (taskInfo != null) {

                            if (taskInfo instanceof Throwable) {
                                // Record the task's error on the job.

                                job.updateFailedJob((Throwable) taskInfo);
                                job.Update();

                            } else if (taskInfo instanceof String) {

                                if (revert) {
                                    job.Abort((String) taskInfo);
                                } else {
                                    job.FailureWithMessage((String) taskInfo);
                                }

                            }

                        } else {

                            job.Success();
                        }

                    } else {

                        // A missing job is only logged; the busy flags are still cleared and the
                        // task is still deleted below.
                        log.error("Missing job record for task ''{0}''", jobId);
                    }

                    // Clear the busy flags

                    log.debug("Cleaning busy entities for task ''{0}''", jobId);
                    busyObjectService.unsetBusyForTask(taskModel.createEntityRef());

                    // Delete the task.

                    taskDao.delete(taskModel);

                    // Commit the transaction.

                    conversation.commitTransaction();

                } finally {

                    // If any step throws before the commit, this undoes the partial changes and
                    // the exception reaches the retry loop, which tries the whole unit again.
                    conversation.rollBackTransactionIfActive();
                }

                return null;
            }
        });

    }

}
