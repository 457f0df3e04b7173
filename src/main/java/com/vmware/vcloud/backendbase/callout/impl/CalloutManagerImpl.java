/*
 * Manages callout endpoints, the bindings from endpoints to task operations, and the per-task
 * chain of collaborations that hold a task in pre-processing until each external endpoint answers.
 * getPreProcessingState builds the chain on first call: one PENDING collaboration per enabled
 * endpoint, ordered from 0, with the first one made ACTIVE. resumeCollaboration,
 * abortCollaboration and failCollaboration move the ACTIVE collaboration to a final status. A
 * resume activates the collaboration at order + 1, or returns the job to progress when none
 * exists. Each of these three calls changes state inside a Conversation transaction, then notifies
 * the handler named by the endpoint and publishes a blocking task update after the commit.
 * applyTimeoutPolicy sends an expired collaboration into one of the three calls, chosen by the
 * endpoint's timeout action.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationHandler;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationHandlerException;
import com.vmware.vcloud.backendbase.callout.CalloutCollaborationProcessStatus;
import com.vmware.vcloud.backendbase.callout.CalloutManager;
import com.vmware.vcloud.backendbase.callout.dao.CalloutEndpointDao;
import com.vmware.vcloud.backendbase.callout.dao.CalloutTaskBindingDao;
import com.vmware.vcloud.backendbase.management.system.BlockingTaskJMSAdapter;
import com.vmware.vcloud.backendbase.management.system.BlockingTaskUpdate;
import com.vmware.vcloud.backendbase.management.system.TaskPreProcessor;
import com.vmware.vcloud.backendbase.management.system.TaskServiceInt;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationStatus;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;
import com.vmware.vcloud.common.model.callout.CalloutTaskBindingModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

/**
 * <p>Callout manager coordinates {@link CalloutEndpointModel}s, {@link CalloutTaskBindingModel}s and {@link CalloutCollaborationModel}s.</p>
 * <p><b>Design:</b></p>
 * <p>The main pieces in the callout entity model are:</p>
 * <ul>
 * <li>{@link CalloutEndpointModel} - represents the external service endpoint</li>
 * <li>{@link CalloutTaskBindingModel} - represents the relationship between an endpoint and a particular task operation</li>
 * <li>{@link CalloutCollaborationModel} - represents the pre-processing collaboration between VCD and the external service
 * endpoint. One collaboration will be created for each endpoint matched by a particular task operation </li>
 * </ul>
 */
public class CalloutManagerImpl implements CalloutManager, TaskPreProcessor {

    /**
     * One logger shared by every method; messages use {0}-style placeholders filled from the
     * trailing arguments.
     */
    private static final Logger logger = LoggerHelper.getLogger(CalloutManagerImpl.class.getName());

    /**
     * The epoch, used as the created, last-updated and expiration dates of PENDING collaborations;
     * setActiveCollaborationForTask replaces all three when a collaboration becomes ACTIVE.
     */
    private static final Date initialDate = new Date(0);

    /**
     * Diagnostics counter name, incremented after each successful publish of a blocking task
     * update by resume, abort or fail.
     */
    private static final String MESSAGE_BUS_BLOCKING_TASK_RELEASE_PUBLISHED_COUNTER = "blockingTaskReleaseMessagesPublishedCount";

    private CalloutEndpointDao endpointDao;

    private CalloutTaskBindingDao taskBindingDao;

    private CalloutCollaborationDao collaborationDao;

    private TaskServiceInt taskService;

    private TaskDao taskDao;

    private JobDao jobDao;

    private BlockingTaskJMSAdapter blockingTaskJMSAdapter;

    /**
     * Root diagnostics logger for task pre-processing; it is assigned only in init, so it stays
     * null until init has run.
     */
    private DiagnosticsLogger diagnostics;

    /**
     * Handlers keyed by endpoint name and looked up with c.getEndpoint().getName(); the default
     * empty map yields null for every name until the setter replaces it.
     */
    private Map<String, CalloutCollaborationHandler> collaborationHandlers = Collections.emptyMap();


    @Required
    public void setEndpointDao(CalloutEndpointDao endpointDao) {
        this.endpointDao = endpointDao;
    }

    @Required
    public void setTaskBindingDao(CalloutTaskBindingDao taskBindingDao) {
        this.taskBindingDao = taskBindingDao;
    }

    @Required
    public void setCollaborationDao(CalloutCollaborationDao collaborationDao) {
        this.collaborationDao = collaborationDao;
    }

    @Required
    public void setTaskService(TaskServiceInt taskService) {
        this.taskService = taskService;
    }

    @Required
    public void setTaskDao(TaskDao taskDao) {
        this.taskDao = taskDao;
    }

    @Required
    public void setJobDao(JobDao jobDao) {
        this.jobDao = jobDao;
    }

    @Required
    public void setBlockingTaskJMSAdapter(BlockingTaskJMSAdapter blockingTaskJMSAdapter) {
        this.blockingTaskJMSAdapter = blockingTaskJMSAdapter;
    }

    @Required
    public void setCollaborationHandlers(Map<String, CalloutCollaborationHandler> collaborationHandlers) {
        this.collaborationHandlers = collaborationHandlers;
    }

    @Override
    public void createEndpoint(CalloutEndpointModel endpoint) {
        // Unlike setEndpointTaskBindings, this inserts directly without opening its own
        // Conversation transaction.
        endpointDao.insert(endpoint);
    }

    /**
     * Assigns the diagnostics field used by the publish counters in resume, abort and fail; it
     * does no other setup.
     */
    public void init() {
        logger.info("Starting service: CalloutManagerImpl");

        initializeDiagnosticsMetrics();

        logger.info("Service start complete: CalloutManagerImpl");
    }

    /** {@inheritDoc} */
    @Override
    public void setEndpointTaskBindings(CalloutEndpointModel endpoint, Set<TaskOperation> newTaskOperations) {
        logger.debug("setEndpointTaskBindings() requested. New taskOperations {0}", newTaskOperations);
        // Deletes and inserts run in one transaction, so the binding set for the endpoint is
        // replaced as a whole; the finally rolls back whenever commit was not reached.
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            // get all bindings for the endpoint.
            Set<CalloutTaskBindingModel> current = taskBindingDao.findByEndpoint(endpoint);

            // Find tasks to insert. They are in newTaskOperations, but not in the bindings
            Set<TaskOperation> newTaskOperationsToInsert = new HashSet<TaskOperation>(newTaskOperations);
            // Find the ones to remove
            for (CalloutTaskBindingModel tb : current) {
                // Example: current bindings {A, B} and new set {B, C}. A is deleted; B is kept and
                // dropped from the insert set; only C is then inserted.
                if (!newTaskOperations.contains(tb.getTaskOperation())) {
                    taskBindingDao.delete(tb);
                } else {
                    // If tb is found in newTaskOperations - avoid creating new binding for it.
                    newTaskOperationsToInsert.remove(tb.getTaskOperation());
                }
            }
            // Insert all new bindings
            for (TaskOperation op : newTaskOperationsToInsert) {
                // Each new operation gets its own binding row tying this endpoint to that
                // operation.
                CalloutTaskBindingModel m = new CalloutTaskBindingModel(endpoint, op);
                taskBindingDao.insert(m);
            }
            // Committing here makes the rollback in finally a no-op on the success path.
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateEndpoint(CalloutEndpointModel endpoint) {
        endpointDao.update(endpoint);
    }

    /** {@inheritDoc} */
    @Override
    public Set<TaskOperation> getEndpointTaskBindings(CalloutEndpointModel endpoint) {
        // Reads bindings outside any explicit transaction and reduces them to their operations.
        Set<CalloutTaskBindingModel> bindings = taskBindingDao.findByEndpoint(endpoint);
        return taskBindingsToTaskOperations(bindings);
    }

    /**
     * Package-private helper; two bindings with the same operation collapse into one set entry,
     * and an empty input gives an empty set.
     */
    Set<TaskOperation> taskBindingsToTaskOperations(Set<CalloutTaskBindingModel> taskBindings) {
        Set<TaskOperation> result = new HashSet<TaskOperation>(taskBindings.size());
        for (CalloutTaskBindingModel taskBinding : taskBindings) {
            result.add(taskBinding.getTaskOperation());
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<CalloutCollaborationModel> findActiveCollaborationsByEndpoint(CalloutEndpointModel endpoint) {
        return collaborationDao.findActiveCollaborationsByEndpoint(endpoint);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<CalloutCollaborationModel> findNonPendingCollaborationsByEndpoint(CalloutEndpointModel endpoint) {
        // Non-pending is served by the DAO's processed-collaboration query.
        return collaborationDao.findProcessedCollaborationsByEndpoint(endpoint);
    }

    /** {@inheritDoc} */
    @Override
    public CalloutCollaborationModel findCollaboration(EntityRef ref) {
        return collaborationDao.get(BaseObjectId.from(ref));
    }

    /** {@inheritDoc} */
    @Override
    public CalloutCollaborationModel findCollaborationForTaskAndEndpoint(EntityRef taskRef, BaseObjectId endpointId) {
        // The reference is resolved as a job id to its task; when no task exists, null is returned
        // without querying collaborations.
        TaskModel tm = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
        if (tm == null) {
            return null;
        }
        return collaborationDao.findByTaskAndEndpoint(tm.getId(), endpointId);
    }

    /**
     * Resume processing of the job represented by the given collaboration.<br/>
     * This can be either due to external service making resume() request or collaboration timeout.
     * @param ref {@link EntityRef} for the collaboration to resume
     * @param message Message to be associated with the job. This message will be available to the UI user.
     * @return {@link CalloutCollaborationProcessStatus} as summary of the execution of the method.
     * @throws CalloutCollaborationHandlerException in case an error occurred when processing the request.
     */
    @Override
    public CalloutCollaborationProcessStatus resumeCollaboration(EntityRef ref, String message) throws CalloutCollaborationHandlerException {
        logger.debug("resume collaboration {0} requested", ref);

        CalloutCollaborationProcessStatus result = null;
        // Declared outside the try so the finally block after the transaction can still publish
        // the update for this task.
        EntityRef taskRef = null;
        BaseObjectId collaborationId = BaseObjectId.from(ref);

        Conversation conversation = ConversationFactory.getConversation();
        // All status checks and changes below share this transaction; every early return leaves
        // the finally to roll it back.
        conversation.beginTransaction();
        CalloutCollaborationModel c;
        try {
            c = collaborationDao.get(collaborationId);
            if (c == null) {
                logger.debug("Collaboration {0} not found", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }

            CalloutCollaborationStatus status = c.getStatus();

            // PENDING collaborations are reported as NOT_FOUND, the same as a missing one, so a
            // caller cannot act on one before it becomes ACTIVE.
            if (CalloutCollaborationStatus.PENDING.equals(status)) {
                logger.debug("Collaboration {0} not found (PENDING)", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }
            if (CalloutCollaborationStatus.ABORTED.equals(status)) {
                logger.debug("Aborted collaboration {0} can not be resumed", collaborationId);
                return CalloutCollaborationProcessStatus.WAS_ALREADY_ABORTED;
            }
            if (CalloutCollaborationStatus.FAILED.equals(status)) {
                logger.debug("Failed collaboration {0} can not be resumed", collaborationId);
                return CalloutCollaborationProcessStatus.WAS_ALREADY_FAILED;
            }

            // Store reference to task in outside variable in case we have a failure.
            // This gives us possibility to publish blocking task status change.
            taskRef = c.getTask().createEntityRef();

            // Example with orders 0..2: resuming order 1 makes order 2 ACTIVE with a fresh
            // expiration; resuming order 2 finds no order 3, so preprocessor data is cleared and
            // the job goes to STATUS_PROGRESS.
            if (CalloutCollaborationStatus.ACTIVE.equals(status)) {
                logger.debug("Trying to resume active collaboration {0}", collaborationId);

                c.setStatus(CalloutCollaborationStatus.RESUMED);
                c.setMessage(message);

                // find the next one
                CalloutCollaborationModel next = collaborationDao.findByTaskAndOrder(c.getTask(), c.getOrder() + 1);
                if (next != null) {
                    // The next collaboration gets status, dates and job data from
                    // setActiveCollaborationForTask inside this same transaction.
                    setActiveCollaborationForTask(taskRef, next);
                    logger.info("Next active collaboration is determined {0}", next.getId());
                } else {
                    // Clear old preprocessor data from task and update job progress
                    clearPreProcessorData(taskRef);

                    // The resume message becomes the job's message as it leaves pre-processing.
                    taskService.updateJob(taskRef, message, JobStatus.STATUS_PROGRESS);
                    logger.info("No next collaboration");
                }
                // SUCCEEDED marks a first-time resume; it is the only result that logs resume
                // diagnostics below.
                result = CalloutCollaborationProcessStatus.SUCCEEDED;
            }
            else if (CalloutCollaborationStatus.RESUMED.equals(status)) {
                logger.debug("Trying to resume already RESUMED collaboration {0}", collaborationId);

                // A repeated resume is accepted only for the collaboration just behind the ACTIVE
                // one, or for the last one in the chain when nothing is ACTIVE.
                CalloutCollaborationModel active = collaborationDao.findActiveCollaborationForTask(c.getTask());
                if (active != null) {
                    // Is the active collaboration different than the one we want to retry? If not, we assume the
                    // callout endpoint asks us to try to resume one more time (because of client side error
                    // observed on endpoint side after resume() was called).

                    // Now consider two cases:
                    // a) Current collaboration is the last collaboration.
                    // b) Current collaboration is not the last one.
                    // In both cases if the collaboration is RESUMED, it must be next to the active one - because we want to allow service to retry resume call.
                    // This indicates most likely (but not 100%) sure that the call succeeded but the client failed to process the result.
                    if (isPreviousByOrder(c, active.getOrder())) {
                        // Example: active order 3. A RESUMED collaboration with order 2 gets
                        // RETRY_SUCCEEDED, while one with order 1 gets WAS_ALREADY_RESUMED.
                        logger.info("Resuming the collaboration right before the active one - {0}", collaborationId);
                        result = CalloutCollaborationProcessStatus.RETRY_SUCCEEDED;
                    } else {
                        logger.info("Ignoring resume() request for already RESUMED collaboration {0}", collaborationId);
                        result = CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED;
                        // Returning here skips the handler call and the message bus publish; the
                        // finally rolls back the unchanged transaction.
                        return result;
                    }
                } else {
                    // We don't have an active collaboration
                    if (!isLast(c)) {
                        logger.info("Ignoring resume() request for already RESUMED collaboration {0}", collaborationId);
                        result = CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED;
                        return result;
                    } else {
                        logger.info("Resuming last collaboration {0} again", collaborationId);

                        // A retry changes no data; it only repeats the handler notification and
                        // the publish below.
                        result = CalloutCollaborationProcessStatus.RETRY_SUCCEEDED;
                    }
                }
            }

            // Commit comes before the handler and message bus calls, so a failure in those does
            // not undo the status change.
            conversation.commitTransaction();
            // Diagnostics count only first-time resumes, not retries; this local variable shadows
            // the diagnostics field.
            if (CalloutCollaborationProcessStatus.SUCCEEDED.equals(result)) {
                TaskPreProcessingDiagnostics diagnostics = new TaskPreProcessingDiagnostics(c.getEndpoint().getName());
                diagnostics.logResumed();
            }
        } finally {
            conversation.rollBackTransactionIfActive();
        }

        try {

            // notify callout
            Boolean isTimeout = false;
            logger.debug("onCollaborationResumed() requested for {0}...", c.getId());
            // A handler exception propagates to the caller, but the finally below still publishes
            // the task update first.
            collaborationHandlers.get(c.getEndpoint().getName()).onCollaborationResumed(c, isTimeout);

        } finally {
            // publish blocking task change
            BlockingTaskUpdate blockingTaskUpdate = new BlockingTaskUpdate(taskRef, message, "RESUMED");
            try {
                // Publish failures are only logged, so they never replace the result or a handler
                // exception already being thrown.
                blockingTaskJMSAdapter.publishBlockingTaskUpdate(blockingTaskUpdate);
                diagnostics.increment(MESSAGE_BUS_BLOCKING_TASK_RELEASE_PUBLISHED_COUNTER);
            } catch (Exception e) {
                logger.warn(e, "failed to publish blocking task {0} on message bus", taskRef);
            }
        }

        return result;
    }

    /**
     * True when the task has no collaboration at order + 1; with orders 0..2, order 2 is last
     * because order 3 is missing.
     */
    boolean isLast(CalloutCollaborationModel collaboration) {
        return collaborationDao.findByTaskAndOrder(collaboration.getTask(), collaboration.getOrder() + 1) == null;
    }

    /** Returns true if the provided collaboration's order is activeOrder - 1 */
    boolean isPreviousByOrder(CalloutCollaborationModel collaboration, int activeOrder) {
        return collaboration.getOrder() == activeOrder - 1;
    }

    /**
     * Abort accepts only ACTIVE, which it moves to ABORTED, and ABORTED, which it treats as a
     * retry. PENDING, FAILED and RESUMED are refused before anything changes.
     */
    @Override
    public CalloutCollaborationProcessStatus abortCollaboration(EntityRef ref, String message) throws CalloutCollaborationHandlerException {
        logger.debug("abort collaboration {0} requested", ref);

        CalloutCollaborationProcessStatus result = null;

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        CalloutCollaborationModel c;
        try {
            BaseObjectId collaborationId = BaseObjectId.from(ref);
            c = collaborationDao.get(collaborationId);
            if (c == null) {
                logger.debug("Collaboration {0} not found", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }

            CalloutCollaborationStatus status = c.getStatus();

            if (CalloutCollaborationStatus.PENDING.equals(status)) {
                logger.debug("Collaboration {0} not found (PENDING)", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }
            if (CalloutCollaborationStatus.FAILED.equals(status)) {
                logger.debug("Failed collaboration {0} can not be aborted", collaborationId);
                return CalloutCollaborationProcessStatus.WAS_ALREADY_FAILED;
            }
            if (CalloutCollaborationStatus.RESUMED.equals(status)) {
                logger.debug("Resumed collaboration {0} can not be aborted", collaborationId);
                // Can not change resume()d ones to aborted.
                return CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED;
            }
            // A repeated abort changes nothing, but still notifies the handler and republishes the
            // ABORTED update.
            if (CalloutCollaborationStatus.ABORTED.equals(status)) {
                logger.debug("Retrying abort() request for ABORTED collaboration {0}", collaborationId);
                result = CalloutCollaborationProcessStatus.RETRY_SUCCEEDED;
            } else if (CalloutCollaborationStatus.ACTIVE.equals(status)) {
                // Only this collaboration changes status; later ones in the chain stay PENDING,
                // and clearing the preprocessor data detaches the job from it.
                logger.debug("Trying to abort collaboration {0}", collaborationId);

                // Clear old preprocessor data from task
                clearPreProcessorData(c.getTask().createEntityRef());

                c.setStatus(CalloutCollaborationStatus.ABORTED);
                c.setMessage(message);
                result = CalloutCollaborationProcessStatus.SUCCEEDED;
            }

            conversation.commitTransaction();
            if (CalloutCollaborationProcessStatus.SUCCEEDED.equals(result)) {
                // Aborted diagnostics are logged only for a first-time abort, after the commit.
                TaskPreProcessingDiagnostics diagnostics = new TaskPreProcessingDiagnostics(c.getEndpoint().getName());
                diagnostics.logAborted();
            }
        } finally {
            conversation.rollBackTransactionIfActive();
        }

        try {

            Boolean isTimeout = false;
            logger.debug("onCollaborationAborted() requested for {0}...", c.getId());
            // The handler receives the collaboration after its status change has been committed.
            collaborationHandlers.get(c.getEndpoint().getName()).onCollaborationAborted(c, isTimeout);

        } finally {
            // publish blocking task change
            EntityRef taskRef = c.getTask().createEntityRef();
            BlockingTaskUpdate blockingTaskUpdate = new BlockingTaskUpdate(taskRef, message, "ABORTED");
            try {
                blockingTaskJMSAdapter.publishBlockingTaskUpdate(blockingTaskUpdate);
                diagnostics.increment(MESSAGE_BUS_BLOCKING_TASK_RELEASE_PUBLISHED_COUNTER);
            } catch (Exception e) {
                logger.warn(e, "failed to publish blocking task {0} on message bus", taskRef);
            }
        }

        return result;
    }

    /**
     * Mirrors abortCollaboration, with FAILED as the end state. ACTIVE becomes FAILED and FAILED
     * is a retry; PENDING, RESUMED and ABORTED are refused.
     */
    @Override
    public CalloutCollaborationProcessStatus failCollaboration(EntityRef ref, String message) throws CalloutCollaborationHandlerException {
        logger.debug("fail collaboration {0} requested", ref);

        CalloutCollaborationProcessStatus result = null;

        BaseObjectId collaborationId = BaseObjectId.from(ref);

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        CalloutCollaborationModel c;
        try {
            c = collaborationDao.get(collaborationId);

            if (c == null) {
                logger.debug("Collaboration {0} not found", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }

            CalloutCollaborationStatus status = c.getStatus();

            if (CalloutCollaborationStatus.PENDING.equals(status)) {
                logger.debug("Collaboration {0} not found (PENDING)", collaborationId);
                return CalloutCollaborationProcessStatus.NOT_FOUND;
            }
            if (CalloutCollaborationStatus.RESUMED.equals(status)) {
                logger.debug("Succeeded collaboration {0} can not be failed", collaborationId);
                return CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED;
            }
            if (CalloutCollaborationStatus.ABORTED.equals(status)) {
                logger.debug("Ignoring fail() request for ABORTED collaboration {0}", collaborationId);
                return CalloutCollaborationProcessStatus.WAS_ALREADY_ABORTED;
            } else if (CalloutCollaborationStatus.ACTIVE.equals(status)) {
                // Same steps as the ACTIVE branch of abort, except that the status set is FAILED.
                logger.debug("Trying to abort collaboration {0}", collaborationId);

                // Clear old preprocessor data from task
                clearPreProcessorData(c.getTask().createEntityRef());

                c.setStatus(CalloutCollaborationStatus.FAILED);
                c.setMessage(message);
                result = CalloutCollaborationProcessStatus.SUCCEEDED;
            } else if (CalloutCollaborationStatus.FAILED.equals(status)) {
                logger.debug("Retrying fail() request for FAILED collaboration {0}", collaborationId);
                result = CalloutCollaborationProcessStatus.RETRY_SUCCEEDED;
            }

            conversation.commitTransaction();
            if (CalloutCollaborationProcessStatus.SUCCEEDED.equals(result)) {
                TaskPreProcessingDiagnostics diagnostics = new TaskPreProcessingDiagnostics(c.getEndpoint().getName());
                diagnostics.logFailed();
            }
        } finally {
            conversation.rollBackTransactionIfActive();
        }

        try {

            Boolean isTimeout = false;
            logger.debug("onCollaborationFailed() requested for {0}...", c.getId());
            collaborationHandlers.get(c.getEndpoint().getName()).onCollaborationFailed(c, isTimeout);

        } finally {
            // publish blocking task change
            EntityRef taskRef = c.getTask().createEntityRef();
            // Listeners receive "FAILED" for the task, even on a retry.
            BlockingTaskUpdate blockingTaskUpdate = new BlockingTaskUpdate(taskRef, message, "FAILED");
            try {
                blockingTaskJMSAdapter.publishBlockingTaskUpdate(blockingTaskUpdate);
                diagnostics.increment(MESSAGE_BUS_BLOCKING_TASK_RELEASE_PUBLISHED_COUNTER);
            } catch (Exception e) {
                logger.warn(e, "failed to publish blocking task {0} on message bus", taskRef);
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public TaskPreProcessor.PreProcessingState getPreProcessingState(EntityRef taskRef) {
        logger.debug("preProcessTask requested {0}", taskRef);

        CalloutCollaborationModel active = null;
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            // Find any active collaborations for this task.
            TaskModel task = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
            Jobs job = jobDao.get(task.getJobId());
            // An existing ACTIVE collaboration means pre-processing is under way; it is only
            // re-announced to its handler below.
            active = collaborationDao.findActiveCollaborationForTask(task);
            if (active == null) {
                logger.info("No active collaboration found for task {0}.", taskRef);

                // We have already checked this task => choose next step.
                int collaborationsCountForTask = collaborationDao.getCollaborationsCountForTask(task);
                if (collaborationsCountForTask > 0) {
                    // We have finished with a task pre-processing - don't need to process anything more.
                    logger.info("Collaboration records exist for task {0} but none is active. Task pre-processing considered done.", taskRef);
                    // An abort or fail ends the chain and leaves the collaborations after it
                    // PENDING, so the outcome is that of the last one that is not PENDING.
                    int last = collaborationsCountForTask - 1;
                    CalloutCollaborationModel lastCollaboration = collaborationDao.findByTaskAndOrder(task, last);
                    // Example: count 3, order 1 ABORTED and order 2 still PENDING. The walk starts
                    // at order 2, steps down to order 1 and returns ABORTED. The walk never goes
                    // below order 0.
                    while (CalloutCollaborationStatus.PENDING.equals(lastCollaboration.getStatus()) && last > 0) {
                        lastCollaboration = collaborationDao.findByTaskAndOrder(task, --last);
                    }
                    CalloutCollaborationStatus lastCollaborationStatus = lastCollaboration.getStatus();
                    switch(lastCollaborationStatus) {
                        case ABORTED:
                            return TaskPreProcessor.PreProcessingState.ABORTED;
                        case FAILED:
                            return TaskPreProcessor.PreProcessingState.FAILED;
                        case RESUMED:
                            return TaskPreProcessor.PreProcessingState.RESUMED;
                        // Reached when order 0 is still PENDING after the walk, or when the status
                        // found is not one of the three final ones.
                        default:
                            // Should not happen.
                            throw new AssertionError("Invaid state (" + lastCollaborationStatus + ") for this collaboration.");
                    }
                }

                // Determine what endpoints we must process. If none expected - skip pre-processing.
                List<CalloutEndpointModel> enabledEndpoints = endpointDao.findAllEnabledEndpoints(task.getOrgId(),
                                                                                                  TaskOperation.valueOf(task.getTaskName()));

                // With no enabled endpoints, no collaboration rows are written, so a later call
                // reaches this check again.
                if (enabledEndpoints.size() == 0) {
                    logger.info("No enabled endpoints for task {0}. Skip pre-processing.", taskRef);
                    return TaskPreProcessor.PreProcessingState.NOT_NEEDED;
                }

                // We have a list of enabled endpoints. Add all PENDING collaborations for them into the database
                // Create collaborations for each enabled endpoint
                LinkedList<CalloutCollaborationModel> collaborations = new LinkedList<CalloutCollaborationModel>();

                // Orders are consecutive from 0 in the DAO's list order; findByTaskAndOrder(order
                // + 1) and isLast depend on there being no gaps.
                int order = 0;
                for (CalloutEndpointModel endpoint : enabledEndpoints) {
                    CalloutCollaborationModel c = new CalloutCollaborationModel();
                    c.setEndpoint(endpoint);
                    c.setOrder(order);
                    c.setStatus(CalloutCollaborationStatus.PENDING);
                    c.setTask(task);
                    // Placeholder dates stay in place until the collaboration becomes ACTIVE.
                    c.setDateCreated(initialDate);
                    c.setDateLastUpdated(initialDate);
                    c.setExpirationTime(initialDate);
                    c.setJob(job);
                    collaborations.add(c);
                    order++;
                }

                // Every collaboration is inserted before the first is activated, so the count and
                // order lookups above see the whole chain on later calls.
                for (CalloutCollaborationModel c : collaborations) {
                    collaborationDao.insert(c);
                }

                // The first collaboration in the list, order 0, becomes ACTIVE and sets its
                // pending message on the job.
                active = collaborations.getFirst();
                setActiveCollaborationForTask(taskRef, active);
            } else {
                logger.debug("Active collaboration to process found {0}", active.getId());
            }
            conversation.commitTransaction();
            // Active diagnostics are logged both for a newly started chain and for a repeat call
            // on an already active collaboration.
            TaskPreProcessingDiagnostics diagnostics = new TaskPreProcessingDiagnostics(active.getEndpoint().getName());
            diagnostics.logActive();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
        try {
            // Notify the handler about the active collaboration
            logger.debug("onCollaborationActive() requested for {0}...", active.getId());
            // Runs after commit, on every call that reaches it. A handler exception is wrapped as
            // an InternalServerErrorException carrying the task's name.
            collaborationHandlers.get(active.getEndpoint().getName()).onCollaborationActive(active);
        } catch (CalloutCollaborationHandlerException e) {
            throw new InternalServerErrorException(e, MessageId.TASK_PREPROCESS_ERROR, taskRef.getName());
        }
        // Reached whenever a collaboration is ACTIVE, whether new or existing, so the task must
        // keep waiting.
        return TaskPreProcessor.PreProcessingState.STILL_NEEDED;
    }

    /** {@inheritDoc} */
    @Override
    public CalloutEndpointModel findGlobalEndpointByName(final String name) {
        return endpointDao.findGlobalEndpointByName(name);
    }

    /** {@inheritDoc} */
    @Override
    public CalloutCollaborationProcessStatus updateProgress(EntityRef ref, String message, Long timeoutInMilliseconds) {
        // Only an ACTIVE collaboration is updated. Its job message is set, and its expiration is
        // extended when a timeout is given. No handler or message bus call is made.
        logger.debug("updateProgress {0}, {1}, {2} requested", ref, message, timeoutInMilliseconds);

        CalloutCollaborationProcessStatus result = null;

        BaseObjectId collaborationId = BaseObjectId.from(ref);

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        CalloutCollaborationModel c;
        try {
        c = collaborationDao.get(collaborationId);
        if (c == null) {
            logger.debug("Collaboration {0} not found", collaborationId);
            return CalloutCollaborationProcessStatus.NOT_FOUND;
        }

        CalloutCollaborationStatus status = c.getStatus();

        if (CalloutCollaborationStatus.PENDING.equals(status)) {
            logger.debug("Collaboration {0} not found (PENDING)", collaborationId);
            return CalloutCollaborationProcessStatus.NOT_FOUND;
        }
        if (CalloutCollaborationStatus.RESUMED.equals(status)) {
            logger.debug("{0} collaboration {1} can not be updated", status, collaborationId);
            return CalloutCollaborationProcessStatus.WAS_ALREADY_RESUMED;
        }
        if (CalloutCollaborationStatus.ABORTED.equals(status)) {
            logger.debug("{0} collaboration {1} can not be updated", status, collaborationId);
            return CalloutCollaborationProcessStatus.WAS_ALREADY_ABORTED;
        }
        if (CalloutCollaborationStatus.FAILED.equals(status)) {
            logger.debug("{0} collaboration {1} can not be updated", status, collaborationId);
            return CalloutCollaborationProcessStatus.WAS_ALREADY_FAILED;
        }

        // Must run before commit so the new dates are part of this transaction.
        updateTimeoutIfNecessary(timeoutInMilliseconds, c);

        EntityRef taskRef = c.getTask().createEntityRef();
        // Keeps the job in the pre-process progress state while showing the endpoint's latest
        // message.
        taskService.updateJob(taskRef, message, JobStatus.STATUS_PROGRESS_PREPROCESS);
        result = CalloutCollaborationProcessStatus.SUCCEEDED;
        conversation.commitTransaction();

        } finally {
            conversation.rollBackTransactionIfActive();
        }

        return result;
    }

    /**
     * A null timeout leaves both dates unchanged. Example: now = 1,000 ms and timeout = 5,000
     * gives last-updated 1,000 and expiration 6,000.
     */
    private void updateTimeoutIfNecessary(Long timeoutInMilliseconds, CalloutCollaborationModel c) {
        if(timeoutInMilliseconds == null) {
            return;
        }

        Date current = getCurrentDate();
        Date newExpirationTime = new Date(current.getTime() + timeoutInMilliseconds);

        c.setDateLastUpdated(current);
        c.setExpirationTime(newExpirationTime);
    }

    /**
     * Package-private single source of the current time for both expiration paths.
     */
    Date getCurrentDate() {
        return new Date();
    }

    /**
     * Marks the collaboration ACTIVE, restarts its clock and points the job at it. It does not
     * commit; it relies on the caller's open transaction.
     */
    private void setActiveCollaborationForTask(EntityRef taskRef, CalloutCollaborationModel collaboration) {
        collaboration.setStatus(CalloutCollaborationStatus.ACTIVE);

        // Timeout of collaboration is based on endpoint timeout.
        Date current = getCurrentDate();
        // Example: an endpoint timeout of 60,000 ms set at time T gives created and last-updated
        // T, and expiration T + 60,000.
        long endpointTimeout = collaboration.getEndpoint().getTimeoutInMilliseconds();

        collaboration.setDateCreated(current);
        collaboration.setDateLastUpdated(current);
        Date expirationTime = new Date(endpointTimeout + current.getTime());
        collaboration.setExpirationTime(expirationTime);

        String msg = collaboration.getEndpoint().getPendingStatusMessage();
        CalloutEndpointModel endpoint = collaboration.getEndpoint();
        EntityRef preProcessRequestRef = collaboration.createEntityRef();
        String preProcessRequestEndpointName = endpoint.getName();
        // Update the job with data for the collaboration we need
        taskService.updateJobWithPreProcessorData(taskRef, preProcessRequestRef, preProcessRequestEndpointName);
        // The endpoint's pending message becomes the job's message while it waits.
        taskService.updateJob(taskRef, msg, JobStatus.STATUS_PROGRESS_PREPROCESS);
    }

    /**
     * Logs the expiry before dispatching, then routes the collaboration through the regular
     * resume, abort or fail path with the endpoint's timeout message. That path's result is
     * discarded, and its handler exceptions propagate.
     */
    @Override
    public void applyTimeoutPolicy(CalloutCollaborationModel c) throws CalloutCollaborationHandlerException {
        logger.debug("applyTimeoutPolicy() requested for {0}", c);
        CalloutEndpointModel endpoint = c.getEndpoint();
        String msg = endpoint.getTimeoutMessage();
        EntityRef collaborationRef = c.createEntityRef();

        TaskPreProcessingDiagnostics diagnostics = new TaskPreProcessingDiagnostics(endpoint.getName());
        diagnostics.logExpired();
        switch (endpoint.getTimeoutAction()) {
            case RESUME:
                logger.debug("Resuming collaboration processing.");
                resumeCollaboration(collaborationRef, msg);
                break;
            case ABORT:
                logger.debug("Aborting collaboration processing.");
                abortCollaboration(collaborationRef, msg);
                break;
            case FAIL:
                logger.debug("Failing collaboration processing.");
                failCollaboration(collaborationRef, msg);
                break;
            // Reached only for a timeout action other than the three handled here.
            default:
                // Should never happen, unless we add new timeout action.
                throw new UnsupportedOperationException("Invalid callout timeout action.");
        }
    }

    private void clearPreProcessorData(EntityRef taskRef) {
        // Null reference and name detach the job from any collaboration once the chain ends or is
        // aborted or failed.
        taskService.updateJobWithPreProcessorData(taskRef, null, null);
    }

    private void initializeDiagnosticsMetrics() {
        // Root logger for the TASK_PRE_PROCESSING component, used only for the publish counter.
        diagnostics = DiagnosticsLoggerFactory.getInstance().getRootLogger(ComponentType.TASK_PRE_PROCESSING);
    }
}
