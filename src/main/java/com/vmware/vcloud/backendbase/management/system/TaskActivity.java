package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.dao.UserDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.executors.ActivityLogger;
import com.vmware.vcloud.activity.toolkit.AbstractToolkitActivity;
import com.vmware.vcloud.activity.toolkit.ClientActivityState;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.backendbase.event.TaskEventBuilder;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactoryInterface;
import com.vmware.vcloud.fabric.foundation.activity.toolkit.AbstractActivity;
import com.vmware.vcloud.fabric.foundation.futures.FutureUtil;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements a vCloud Task as a vCloud Activity.
 */
public class TaskActivity extends AbstractActivity<URI> {

    public enum Parameters {
        TASK_JOB_ID
    }

    /**
     * The job ID is both URIs of the state and the only parameter the phases read back; every
     * phase reloads the task and the job through it.
     */
    public static class State extends ClientActivityState {
        private static final long serialVersionUID = 1L;

        State(TaskModel tm) {
            super(tm.getJobId().toURI(), tm.getJobId().toURI());
            super.addInitialParameter(Parameters.TASK_JOB_ID, tm.getJobId());
        }
    }

    @Override
    protected Class<? extends AbstractToolkitActivity.BasePhase> getInitialPhase() {
        return StartingPhase.class;
    }

    @Autowired
    private TaskDao taskDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private BusyObjectService busyObjectService;

    @Autowired
    private CellManager cellManager;

    @Autowired
    private ISecurityManager securityManager;

    @Autowired
    private TaskServiceInt taskService;

    @Autowired
    private ConversationFactoryInterface conversationFactory;

    @Autowired
    private BlockedTaskEvent.Emitter blockedTaskEventEmitter;

    @Autowired
    private TaskPreProcessor preProcessor;

    @Autowired
    private TaskCompletionRecorder taskCompletionRecorder;

    /**
     * Phases hold no task state of their own. Each call reloads the task row, so a phase resumed
     * after a wait sees the current database status.
     */
    abstract class TaskActivityBasePhase extends AbstractToolkitActivity.BasePhase {

        TaskActivityBasePhase() {
            super(TaskActivity.this);
        }

        /**
         * Finds the current state of the task model.
         */
        protected final TaskModel getTaskModel() {
            BaseObjectId jobId = getJobId();
            return taskDao.findTaskForJob(jobId);
        }

        /**
         * Finds the Job associated with the task.
         */
        protected final CJob getTaskJob() {
            return CJob.findJob(getJobId());
        }

        /**
         * Finds the ID of the task.
         */
        protected final BaseObjectId getJobId() {
            return (BaseObjectId) TaskActivity.this.getParameter(Parameters.TASK_JOB_ID);
        }

        /** Finds the URI of the task. */
        protected final URI getTaskURI() {
            return getJobId().toURI();
        }

        /**
         * If the task is already finished, returns a phase that will do this. Otherwise returns null.
         */
        protected final ActivityPhase alreadyFinished() {
            TaskModel taskModel = getTaskModel();
            if (taskModel == null) {
                CJob job = getTaskJob();
                if (job != null) {
                    return finish(getTaskURI());
                }
                return finish(new InternalServerErrorException(MessageId.ENTITY_DOES_NOT_EXIST, getTaskURI()));
            }
            return null;
        }

        /**
         * Runs the task pre processing.
         */
        protected TaskPreProcessor.PreProcessingState getPreProcessingState(TaskModel taskModel) {

            BaseObjectId jobId = getJobId();
            TaskStatus taskStatus = taskModel.getStatus();

            // Only a PRE_RUNNING task is offered to the pre-processor. Any other status reports
            // NOT_NEEDED without calling it.
            if (taskStatus != TaskStatus.PRE_RUNNING) {
                getLogger()
                        .warn("Task pre-processing invoked on task ''{0}'' which is not in PRE_RUNNNG state, but in ''{1}'' state.", jobId,
                                taskStatus);
                return TaskPreProcessor.PreProcessingState.NOT_NEEDED;
            }

            // -- Determine if pre-processing is needed.

            if (preProcessor == null) {
                getLogger().debug("No preprocessor currently registered for task ''{0}''.", jobId);
                return TaskPreProcessor.PreProcessingState.NOT_NEEDED;
            }

            getLogger().debug("Running pre-processor for task ''{0}''", taskModel);

            // Wrap the actual call to the task pre-processing in the security context.
            return new SecurityContextTemplate<TaskPreProcessor.PreProcessingState>() {

                @Override
                protected TaskPreProcessor.PreProcessingState doInSecurityContext() {
                    EntityRef taskRef = taskModel.createEntityRef();
                    return preProcessor.getPreProcessingState(taskRef);
                }
            }.executeForOrgAndUser(taskModel.getOrgId(), taskModel.getUserId());
        }
    }

    class StartingPhase extends TaskActivityBasePhase {

        StartingPhase() {
            // Nothing to do.
        }

        @Override
        public ActivityPhase invoke() {

            // The rollback in the finally block discards this transaction on every path that does
            // not commit. Only the PENDING to PRE_RUNNING change is ever written here.
            Conversation conversation = TaskActivity.this.conversationFactory.getConversation();
            conversation.beginTransaction();

            try {

                // -- Check for cases where the task was already finished.

                ActivityPhase shortCircuit = alreadyFinished();
                if (shortCircuit != null) {
                    return shortCircuit;
                }

                TaskModel taskModel = getTaskModel();

                // If we are pending, the task needs to be pre-processed.

                if (taskModel.getStatus() == TaskStatus.PENDING) {

                    // Only pending tasks may need to be pre-processed.

                    taskModel.setStatus(TaskStatus.PRE_RUNNING);
                    // This is committed before the phase change. If the activity restarts in this
                    // phase, the task is already PRE_RUNNING and goes straight to ExecutePhase.
                    taskDao.update(taskModel);
                    conversation.commitTransaction();

                    return nextPhase(PreProcessingPhase.class);
                }

                // -- Tasks that are already pre-running should go for execution directly.

                return nextPhase(ExecutePhase.class);

            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    class ExecutePhase extends TaskActivityBasePhase {

        ExecutePhase() {
            // Nothing to do.
        }

        @Override
        public ActivityPhase invoke() {

            Conversation conversation = TaskActivity.this.conversationFactory.getConversation();

            conversation.beginTransaction();

            // -- Verify that the task was not complete or canceled while it was waiting.

            {
                ActivityPhase shortCircuit = alreadyFinished();
                if (shortCircuit != null) {
                    conversation.rollBackTransactionIfActive();
                    return shortCircuit;
                }
            }

            // -- Support for task retries.
            //
            // If the task is marked for retry, we will consume this flag here and pass it to the task executor.

            TaskModel taskModel = getTaskModel();
            EntityRef taskRef = taskModel.createEntityRef();

            BaseObjectId jobId = getJobId();
            CJob job = getTaskJob();

            String taskName = taskModel.getTaskName();
            TaskStatus taskStatus = taskModel.getStatus();

            // before() pairs with after() in onExecutionComplete. That call runs on both the
            // success path and the error path.
            TaskExecutionJobDiagnostics taskDiagnostics = new TaskExecutionJobDiagnostics(taskName);

            taskDiagnostics.before();

            try {

                boolean retry;

                try {

                    // PRE_RUNNING is a first run and moves to RUNNING. RUNNING means a retry,
                    // which is allowed only for a retriable task. Any other status throws
                    // AssertionError. The outer catch records it as the task's error and finishes
                    // the activity with it.
                    switch (taskStatus) {

                        // This is not a retry. It is the first execution of this task. Prepare the task for execution.

                    case PRE_RUNNING:
                        taskModel.setStatus(TaskStatus.RUNNING);
                        taskDao.update(taskModel);
                        getLogger().debug("Task ''{0}'' is now running", jobId);

                        retry = false;

                        // Sample the time spent by the Job in pending state.

                        taskDiagnostics.samplePendingTime(jobId, job.getStartTime());

                        break;

                        // If this task was retried, then it is already in RUNNING state (the previous execution failed but the task is retriable). Prepare the
                        // task for retry.

                    case RUNNING:

                        if (!taskModel.isRetriable()) {
                            throw new InternalServerErrorException(MessageId.TASK_NOT_RETRIABLE, taskName);
                        }

                        getLogger().debug("Task ''{0}'' is being retried", jobId);
                        retry = true;

                        taskDiagnostics.taskRetried();

                        break;

                    default:
                        throw new AssertionError(taskModel.getStatus());
                    }

                    // Record the cell that is executing the task on its job.

                    int currentCellInstanceId = TaskActivity.this.cellManager.getCurrentCellInstanceId();
                    job.setCellInstanceId(currentCellInstanceId);
                    job.setCellName(TaskActivity.this.cellManager.getCurrentCellName());
                    job.Update();

                    conversation.commitTransaction();

                    if (currentCellInstanceId != taskModel.getCellId()) {

                        taskDiagnostics.taskScheduledOnAnotherCell();
                    }

                } finally {
                    // If anything above throws before the commit, the status change and the job's
                    // cell fields are discarded together.
                    conversation.rollBackTransactionIfActive();
                }

                // -- Run the task

                // Detach the current conversation from the thread before handing off to the task.

                conversationFactory.clearThreadLocal();

                // The transaction above is already committed. Anything thrown by the executor, or
                // by the setup above, reaches the catch and is recorded as the task's error.
                execute(taskRef, taskModel, retry);

                onExecutionComplete(taskModel, taskDiagnostics, null);
            } catch (Throwable t) {
                onExecutionComplete(taskModel, taskDiagnostics, t);
                return finish(t);
            }

            // -- Finish the task

            return finish(getTaskURI());
        }

        /**
         * The completion is recorded first, in its own transaction. The recorder retries until it
         * succeeds, so this call blocks until then. Events and diagnostics come only after that.
         */
        private void onExecutionComplete(final TaskModel taskModel, TaskExecutionJobDiagnostics taskDiagnostics, final Throwable error) {

            final boolean inError = (error != null);
            final ActivityLogger logger = getLogger();

            // -- Record task completion
            //

            taskCompletionRecorder.recordTaskExecuted(getJobId(), error);

            // -- Post events notifying the system that the task has finished
            //

            new SecurityContextTemplate<Void>() {

                @Override
                protected Void doInSecurityContext() {

                    if (!inError) {

                        logger.debug("Successfully executed task ''{0}''", taskModel);

                        TaskEventBuilder.postSucceedEvent(taskModel);

                    } else {

                        logger.error(error, "Unable to execute task ''{0}''", taskModel);

                        TaskEventBuilder.postErrorEvent(taskModel);
                    }

                    return null;
                }

            }.executeForOrgAndUser(taskModel.getOrgId(), taskModel.getUserId());

            taskDiagnostics.after(inError);
        }

        /**
         * Executes the actual task.
         */
        private void execute(final EntityRef taskRef, final TaskModel taskModel, final boolean retry) {

            String taskName = taskRef.getName();
            // The task name must equal a TaskOperation constant exactly. Otherwise valueOf throws
            // IllegalArgumentException, which the caller records as a task failure.
            TaskOperation taskOperation = TaskOperation.valueOf(taskName);

            final TaskExecutor executor = taskService.getTaskExecutor(taskOperation);

            new SecurityContextTemplate<Void>() {

                @Override
                protected Void doInSecurityContext() {

                    // The start event is posted as the task's org and user, before the executor
                    // runs.
                    TaskEventBuilder.postStartEvent(taskModel);

                    // Pass the org ID to the task executor through the task parameters.

                    taskModel.getParamsMap().put("taskSpecInt.orgIdParam", taskModel.getOrgId().getId().toString());

                    executor.executeTask(taskRef, taskModel.getParamsMap(), retry);

                    return null;
                }

            }.executeForOrgAndUser(taskModel.getOrgId(), taskModel.getUserId());

        }
    }

    /**
     * This phase opens no transaction. It only chooses between execution, waiting for a
     * blocked-task event, and handling the pre-processing outcome.
     */
    class PreProcessingPhase extends TaskActivityBasePhase {

        PreProcessingPhase() {
            // Nothing to do.
        }

        @Override
        public ActivityPhase invoke() {

            // -- Verify that the task was not complete or canceled while it was waiting.

            {
                ActivityPhase shortCircuit = alreadyFinished();
                if (shortCircuit != null) {
                    return shortCircuit;
                }
            }

            TaskModel taskModel = getTaskModel();
            BaseObjectId jobId = taskModel.getJobId();

            // -- Run the pre-processor (if any) for this task.

            TaskPreProcessor.PreProcessingState state = getPreProcessingState(taskModel);

            // -- If the task is not subject to pre-processing: run the task.

            switch (state) {

            case NOT_NEEDED:
                return nextPhase(ExecutePhase.class);

                // -- The task needs to wait for something to happen. Register it for event publication and put it to wait.

            case STILL_NEEDED:

                // The future is registered with the emitter so the event can complete it. It is
                // supervised under the job ID string, the same key PostWaitPhase uses to look it
                // up.
                BlockedTaskFuture future = new BlockedTaskFuture(getTaskURI());

                blockedTaskEventEmitter.register(future);

                return waitFor(PostWaitPhase.class, newSingletonMap(jobId.toString(), future));

                // -- Any other outcome is handled by PostWaitPhase.

            default:
                // No future is supervised on this path. When PostWaitPhase's lookup yields null,
                // it uses the INTERRUPTED message.
                return nextPhase(PostWaitPhase.class);
            }
        }
    }

    /**
     * The purpose of this phase is to process the outcome from pre-processing. For example if the task was aborted we need to make sure to revert it.
     */
    class PostWaitPhase extends TaskActivityBasePhase {

        PostWaitPhase() {
            // Nothing to do.
        }

        @Override
        public ActivityPhase invoke() {

            // -- Verify that the task was not complete or canceled while it was waiting.

            {
                ActivityPhase shortCircuit = alreadyFinished();
                if (shortCircuit != null) {
                    return shortCircuit;
                }
            }

            BaseObjectId jobId = getJobId();

            // -- Process the blocked task future.

            BlockedTaskFuture future;
            try {
                // A value under this key that is not a BlockedTaskFuture finishes the activity
                // with an AssertionError. Any other failure of the lookup finishes it with that
                // error.
                future = (BlockedTaskFuture) getSupervisedFutures().get(jobId.toString());
            } catch (ClassCastException x) {

                return finish(new AssertionError("The future being waited on was not a blocked task future."));

            } catch (Throwable ex) {

                return finish(ex);
            }

            TaskModel taskModel = getTaskModel();
            // The outcome is asked of the pre-processor again, not taken from the event. The event
            // only supplies the message.
            TaskPreProcessor.PreProcessingState state = getPreProcessingState(taskModel);

            String message;
            if (future != null) {
                FutureUtil.checkCompletedFuture(future, "The blocked task future completed with an error.");

                BlockedTaskEvent event = future.get();

                message = event.getMessage();

            } else {

                InternalServerErrorException ise = new InternalServerErrorException(MessageId.INTERRUPTED);

                message = ise.getLocalizedMessage();
            }

            // -- Handling of pre-processing.

            try {

                // ABORTED reverts the task and FAILED does not. Both record the failure on the
                // job, then finish the activity normally with the task URI. RESUMED goes on to
                // ExecutePhase only while the task is still PRE_RUNNING. STILL_NEEDED waits again.
                // Any other state (NOT_NEEDED) is recorded as an internal error and ends in
                // partial failure.
                switch (state) {

                case ABORTED:
                    finishUnsuccessfulTask(taskModel, message, true);

                    return finish(getTaskURI());

                case FAILED:
                    finishUnsuccessfulTask(taskModel, message, false);

                    return finish(getTaskURI());

                case RESUMED:

                    if (!resumeTask(taskModel, message)) {
                        return finish(getTaskURI());
                    }

                    break;

                case STILL_NEEDED:
                    // A resumed collaboration handed the task to the next one: wait for its release.
                    BlockedTaskFuture next = new BlockedTaskFuture(getTaskURI());
                    blockedTaskEventEmitter.register(next);
                    return waitFor(PostWaitPhase.class, newSingletonMap(jobId.toString(), next));

                default:

                    AssertionError e =
                            new AssertionError("The blocked task event contains an invalid operation: " + state);

                    taskCompletionRecorder.recordTaskInternalError(jobId, e);

                    ActivityPhase phase = finishWithPartialFailure(getTaskURI(), e);

                    return phase;
                }

            } catch (Throwable t) {

                getLogger()
                        .debug(
                                t,
                                "Exception encountered while finishing task preprocessing: task ''{0}'' with name ''{1}'', operation: ''{2}'', message: ''{3}''",
                                jobId, taskModel.getTaskName(), state, message);

                // A failure while stopping or resuming the task ends the activity in partial
                // failure rather than plain failure.
                return finishWithPartialFailure(getTaskURI(), t);
            }

            // -- Finished processing. Onto execution.

            return nextPhase(ExecutePhase.class);
        }

        /**
         * Returns true if the task should be resumed and false otherwise.
         */
        private boolean resumeTask(TaskModel taskModel, String message) {

            BaseObjectId jobId = taskModel.getJobId();
            TaskStatus status = taskModel.getStatus();
            String taskName = taskModel.getTaskName();

            if (status == TaskStatus.PRE_RUNNING) {

                getLogger().debug("Resuming task ''{0}'' with name ''{1}''", jobId, taskName);

                return true;

            }

            getLogger().debug("Not resuming task ''{0}'' with name ''{1}'' in state ''{2}''", jobId, taskName, status);

            return false;
        }

        private void finishUnsuccessfulTask(final TaskModel taskModel, final String message, final boolean revert) {

            BaseObjectId jobId = taskModel.getJobId();
            TaskStatus status = taskModel.getStatus();

            // A task that has left PRE_RUNNING is left alone: no event, no executor call and no
            // completion record.
            if (status == TaskStatus.PRE_RUNNING) {

                final String taskName = taskModel.getTaskName();

                final EntityRef refWithName = taskModel.createEntityRef();

                TaskOperation taskOperation = TaskOperation.valueOf(taskName);

                final TaskExecutor executor = taskService.getTaskExecutor(taskOperation);

                final ActivityLogger logger = getLogger();

                try {

                    new SecurityContextTemplate<Void>() {

                        @Override
                        protected Void doInSecurityContext() {

                            if (revert) {

                                logger.debug("Aborting task ''{0}'' with name ''{1}''", jobId, taskName);

                                TaskEventBuilder.postAbortEvent(taskModel);

                            } else {

                                logger.debug("Failing task ''{0}'' with name ''{1}''", jobId, taskName);

                                TaskEventBuilder.postFailEvent(taskModel);

                            }

                            executor.abortTask(refWithName, taskModel.getParamsMap(), revert);

                            return null;
                        }

                    }.executeForOrgAndUser(taskModel.getOrgId(), taskModel.getUserId());

                } finally {

                    // This is in a finally block, so the job is marked failed or aborted and the
                    // task row deleted even when the executor's abortTask throws.
                    taskCompletionRecorder.recordTaskStoppedAtPreProcessing(jobId, message, revert);
                }

            }
        }
    }

    /**
     * Runs a block as the given user in the given org. The user's admin flag is looked up again on
     * every call.
     */
    protected abstract class SecurityContextTemplate<V> {

        protected abstract V doInSecurityContext();

        public V executeForOrgAndUser(BaseObjectId orgId, BaseObjectId userId) {

            try {

                // These asserts only take effect when assertions are enabled.
                assert userDao != null : "The User DAO is null.";
                assert securityManager != null : "The Security Manager is null.";

                boolean admin = userDao.isAdminUser(userId);

                securityManager.initSecurityContext(userId, orgId, admin);

                return doInSecurityContext();

            } finally {

                // Clearing the context here, in the finally block, keeps it from staying on the
                // thread when isAdminUser or the block throws.
                securityManager.clearSecurityContext();
            }
        }

    }

}
