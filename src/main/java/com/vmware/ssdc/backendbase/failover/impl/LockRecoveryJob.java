/*
 * Recovers after a failed cell: innerDoExecute reads the cell id and instance id from the Quartz
 * job data, then runs the registered cell recovery jobs, clears the instance's object locks, sorts
 * the instance's in-progress jobs by task state into jobs to rerun and jobs to fail, and finally
 * deletes the failed-cell record. Services such as the lock service and task service are looked up
 * from the Quartz context through getService. Each database change runs in its own short
 * transaction on the thread's Conversation. Any exception ends the run before completeRecovery, so
 * the failed-cell record is deleted only after every earlier step has finished.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.JobString;
import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.ssdc.backendbase.callout.dao.impl.HibernateCalloutCollaborationDao;
import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.failover.AbstractFailoverServiceJob;
import com.vmware.ssdc.backendbase.failover.FailoverServiceData;
import com.vmware.ssdc.backendbase.failover.FailoverServiceHelper;
import com.vmware.ssdc.backendbase.failover.FailoverServiceType;
import com.vmware.ssdc.backendbase.services.ServiceNotInitializedException;
import com.vmware.ssdc.util.DateUtil;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.backendbase.backend.exception.ExceptionFilterUtil;
import com.vmware.vcloud.backendbase.management.system.TaskServiceInt;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.backendbase.management.system.dao.impl.HibernateTaskDao;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.cell.CellRecoveryJob;
import com.vmware.vcloud.common.lock.ObjectLockService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FailedCellModel;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.LastJobs;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateFailedCellDaoImpl;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Recovery job for a failed cell. When executed, it runs the registered cell
 * recovery jobs, releases all locks held by the failed cell instance, recovers
 * the jobs it left in progress and deletes the failed cell record.
 */
public class LockRecoveryJob extends AbstractFailoverServiceJob {

    private static final Logger log = LoggerHelper.getLogger(LockRecoveryJob.class.getName());
    private static final String CELL_ID = "cellId";
    private static final String INSTANCE_ID = "instanceId";
    /**
     * Set by innerDoExecute and read by getServiceData, so getServiceData throws
     * NullPointerException if it is called before the job has executed.
     */
    private JobDetail jobDetail;

    /*
     * Recovers the jobs left in progress by the failed cell instance.
     * 
     * if task is in PENDING state then reschedule the job.
     * 
     * if task is in PRE_RUNNING state and there are call outs then leave the
     * job alone.
     * 
     * if task is in PRE_RUNNING state and there are no call outs and it is Not
     * retriable then update the job as Failed.
     * 
     * if task is in PRE_RUNNING state and there are no call outs and it is
     * retriable then reschedule the job.
     * 
     * if task is in RUNNING state and it is not retriable then update the job
     * as Failed.
     * 
     * if task is in RUNNING state and it is retriable then reschedule the job.
     */
    private void updateInProgressJobs(final JobExecutionContext context,
            int cellInstanceId, BaseObjectId cellId) {
        log.debug("updating jobs left running on the failed cell instance id {0}",
                cellInstanceId);
        // Entity refs of jobs that schedulePendingOrRetrieableTasks hands to
        // TaskServiceInt.runTaskNow.
        final List<EntityRef> pendingOrRetrieableTasks = new ArrayList<EntityRef>();
        // Jobs whose task rows are deleted; these jobs also stay in jobsInProgressMap, so they are
        // marked failed afterwards.
        final List<BaseObjectId> nonRetriableTaskJobIds = new ArrayList<BaseObjectId>();
        JobDao jobDao = new HibernateJobDao();
        TaskDao taskDao = new HibernateTaskDao();
        CalloutCollaborationDao calloutDao = new HibernateCalloutCollaborationDao();

        // Only jobs of the failed instance with progress status are fetched, further filtered by
        // the given string.
        final List<Jobs> jobsInProgress = jobDao.getJobs(
                cellInstanceId,
                JobStatus.STATUS_PROGRESS.getValue(),
                "com.vmware.vcloud");

        // The map also serves as the list of jobs to fail: jobs that are rescheduled, left alone
        // or ignored are removed below, and whatever remains, including jobs for which
        // findTasksForJobs returns no task, is marked failed. A load factor of 1.0 with the job
        // count as capacity keeps the map from resizing while it is filled.
        final Map<BaseObjectId, Jobs> jobsInProgressMap = new HashMap<BaseObjectId, Jobs>(
                jobsInProgress.size(), 1.0f);
        for (Jobs job : jobsInProgress) {
            jobsInProgressMap.put(job.getId(), job);
        }

        List<TaskModel> tasksInProgress = taskDao.findTasksForJobs(jobsInProgressMap.keySet());
        for (TaskModel taskModel : tasksInProgress) {
            Jobs job = jobsInProgressMap.get(taskModel.getJobId());

            // For example, a PENDING task is added to the reschedule list and its job removed from
            // the map, so that job is rerun and not failed.
            if (taskModel.getStatus() == TaskStatus.PENDING) {
                log.debug("Task is in PENDING state and will be rescheduled. Task={0}, Job={1}",
                        taskModel, job);
                pendingOrRetrieableTasks.add(job.createEntityRef("com.vmware.vcloud.entity.task"));
                jobsInProgressMap.remove(taskModel.getJobId());

            } else if (taskModel.getStatus() == TaskStatus.RUNNING
                    && taskModel.isRetriable()) {
                log.debug("Retriable task is in RUNNING state. It will be rescheduled. "
                        + "Task={0}, Job={1}", taskModel, job);
                pendingOrRetrieableTasks.add(job.createEntityRef("com.vmware.vcloud.entity.task"));
                jobsInProgressMap.remove(taskModel.getJobId());

            } else if (taskModel.getStatus() == TaskStatus.RUNNING
                    && !taskModel.isRetriable()) {
                log.debug("Non-Retriable task is in RUNNING state. It will be set as failed. "
                        + "Task={0}, Job={1}", taskModel, job);
                nonRetriableTaskJobIds.add(job.getId());
            } else if (taskModel.getStatus() == TaskStatus.PRE_RUNNING) {
                // A PRE_RUNNING task with at least one callout collaboration is dropped from the
                // map without being rescheduled, so its job is neither failed nor rerun.
                int callouts = calloutDao.getCollaborationsCountForTask(taskModel);
                if (callouts > 0) {
                    jobsInProgressMap.remove(taskModel.getJobId());
                    log.debug("Task {0} has a pending callout. Removed from recovery/clean-up list", taskModel);
                } else if (taskModel.isRetriable()) {
                    log.debug("Task {0} is retriable. Adding for reschedule list", taskModel);
                    pendingOrRetrieableTasks.add(job.createEntityRef("com.vmware.vcloud.entity.task"));
                    jobsInProgressMap.remove(taskModel.getJobId());
                } else {
                    nonRetriableTaskJobIds.add(job.getId());
                    log.debug("Task {0} added to clean up list as it has no pending callouts and is not retriable.", taskModel);
                }
            } else {
                // Tasks in any other state are not recovered.
                log.debug("Ignoring Task in unknown state for recovery. Task={0}, Job={1}",
                        taskModel, job);
                // Removing the job keeps tasks in other states, such as finished ones, from having
                // their jobs marked failed.
                jobsInProgressMap.remove(taskModel.getJobId());
            }
        }
        // Failing and deleting run before rescheduling, and each step opens its own transactions.
        cleanUpRunningTaskAndJobs(cellInstanceId, nonRetriableTaskJobIds,
                jobsInProgressMap);
        schedulePendingOrRetrieableTasks(context, cellInstanceId,
                pendingOrRetrieableTasks);
    }

    /**
     * Deletes the tasks of the given jobs left by the failed cell and marks
     * the remaining jobs as failed.
     * 
     * @param cellInstanceId
     *            instance id of the failed cell
     * @param nonRetriableTaskJobIds
     *            list of jobIds whose tasks needs to be deleted.
     * @param jobsInProgressMap
     *            map of job ids to job objects whose status needs to be updated
     */
    private void cleanUpRunningTaskAndJobs(int cellInstanceId,
            List<BaseObjectId> nonRetriableTaskJobIds,
            Map<BaseObjectId, Jobs> jobsInProgressMap) {
        Conversation conversation = ConversationFactory.getConversation();
        // The method starts and ends its own transaction per item, so it must be called with no
        // transaction open.
        assert !conversation.isTransactionActive();

        JobDao jobDao = new HibernateJobDao();
        TaskDao taskDao = new HibernateTaskDao();

        log.info("About to clean up {0} running tasks from Task table",
                nonRetriableTaskJobIds.size());

        int notFoundTaskWithJobIds = 0;
        for (BaseObjectId jobId : nonRetriableTaskJobIds) {
            try {
                // One transaction per job id: an exception stops the loop, the finally block rolls
                // back only the current item, and deletions already committed stay.
                conversation.beginTransaction();
                TaskModel task = taskDao.findTaskForJob(jobId);
                if (task != null) {
                    taskDao.delete(task);
                    log.info("cleaned up task {0}", task);
                } else {
                    // A job id with no task row is counted instead of treated as an error.
                    notFoundTaskWithJobIds++;
                }
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }

        // The deleted count is derived: 5 job ids with 2 tasks missing logs 3 deleted and 2
        // skipped.
        log.info("Deleted {0} tasks. Skipped {1} tasks as they were not found in"
                + " Task table.", nonRetriableTaskJobIds.size() - notFoundTaskWithJobIds,
                notFoundTaskWithJobIds);
        assert !conversation.isTransactionActive();

        log.info("About to set {0} jobs to failed state as part of recovery for cell instance id {1}",
                jobsInProgressMap.size(), cellInstanceId);
        for (Jobs job : jobsInProgressMap.values()) {
            try {
                conversation.beginTransaction();
                // The admin message is built from the job's operation and object type; the user
                // message is a localized contact-your-administrator text in the job's locale.
                job.setUIAdminMessage(JobString.getRecoveryString(
                        job.getOperation(), job.getObject().getType()));
                job.setUIUserMessage(ExceptionFilterUtil.getLocalizedContactAdminMessage(job.getLocale()));
                // Both error codes are set to 500 for every job failed here.
                job.setAdminMajorErrorCode(500);
                job.setUserMajorErrorCode(500);
                // The same stop time is written to the job and passed to the last-job record, so
                // both show one moment.
                final Date jobStopTime = DateUtil.now();
                job.setStoptime(jobStopTime);
                job.setStatus(JobStatus.STATUS_FAILURE.getValue());

                // Set preProcessRequest related information to null
                job.setPreProcessRequest(null);
                job.setPreProcessRequestEndpointName(null);

                // The last-job record of the job's object is updated only when one exists; the job
                // row itself is always updated.
                final LastJobs lastJob = jobDao.findLastJob(job.getObject());
                if (lastJob != null) {
                    jobDao.updateLastJob(lastJob, job, jobStopTime);
                }
                jobDao.update(job);

                conversation.commitTransaction();
                log.info("Job set to failed state. Job={0}", job);
            } finally {
                // Rolls back a transaction left open by an exception from any step above; after a
                // commit it does nothing.
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    /**
     * Runs each collected job through TaskServiceInt.runTaskNow in list order; no transaction is
     * opened here.
     */
    private void schedulePendingOrRetrieableTasks(JobExecutionContext quartzContext,
            int cellInstanceId, List<EntityRef> pendingTasks) {
        log.info("About to schedule {0} PENDING or Retriable tasks as part of "
                + "recovery for cell instance id {1}", pendingTasks.size(),
                cellInstanceId);
        TaskServiceInt taskServiceInt = getTaskServiceInt(quartzContext);
        for (EntityRef taskRef : pendingTasks) {
            log.info("scheduling pending task {0} as part of recovery for cell"
                    + " instance id {1}.", taskRef, cellInstanceId);
            taskServiceInt.runTaskNow(taskRef);
        }
    }

    @SuppressWarnings("unchecked")
    private List<CellRecoveryJob> getCellRecoveryJobs(JobExecutionContext context) {
        // The list is looked up by name rather than by type, hence the unchecked cast; a null
        // result is handled by runCellRecoveryJobs.
        return (List<CellRecoveryJob>) getService(context, "cellRecoveryJobList");
    }

    private ObjectLockService getLockService(JobExecutionContext context) {
        return getService(context, ObjectLockService.class);
    }

    private TaskServiceInt getTaskServiceInt(JobExecutionContext context) {
        return getService(context, TaskServiceInt.class);
    }

    private void unlockAll(JobExecutionContext context, int cellInstanceId, BaseObjectId cellId) {
        log.info("Executing lock recovery for cell {0} with instance id {1}", cellId, cellInstanceId);
        ObjectLockService lockService = getLockService(context);

        // Locks are cleaned up by instance id; cellId is used only in the log messages.
        lockService.cleanupLocks(cellInstanceId);

        log.info("Finished executing lock recovery for cell {0} with instance id {1}",
                cellId, cellInstanceId);
    }

    @Override
    protected void doExecute(final JobExecutionContext jobContext) throws JobExecutionException {
        // innerDoExecute runs through ThreadContextExecutor.execute rather than directly, and its
        // Void result is discarded.
        RunnableContext<Void> threadContext = new RunnableContext<Void>() {
            @Override
            public Void run() {
                innerDoExecute(jobContext);
                return null;
            }
        };

        ThreadContextExecutor.execute(threadContext);
    }

    protected void innerDoExecute(JobExecutionContext jobContext) {
        BaseObjectId cellId = null;
        // -1 is only seen in log messages when reading the job data fails before the instance id
        // is parsed.
        Integer cellInstanceId = -1;

        try {
            jobDetail = jobContext.getJobDetail();
            cellId = BaseObjectId.from(jobDetail.getJobDataMap().getString(CELL_ID));
            // The instance id is stored in the job data as a string and parsed here.
            cellInstanceId = jobDetail.getJobDataMap().getIntegerFromString(INSTANCE_ID);

            // The steps below run in a fixed order, and completeRecovery comes last so the
            // failed-cell record remains whenever an earlier step throws.
            log.info("Executing cell recovery. cellId={0}, cellInstanceId={1}", cellId, cellInstanceId);

            // run all the registered cell recovery jobs
            runCellRecoveryJobs(jobContext, cellInstanceId, cellId);

            // unlock
            unlockAll(jobContext, cellInstanceId, cellId);

            // update in progress jobs left by the crashed cell
            updateInProgressJobs(jobContext, cellInstanceId, cellId);

            // complete
            completeRecovery(cellInstanceId, cellId);
        } catch (ServiceNotInitializedException e) {
            // Rethrow so that the lock recovery job gets re-executed.
            log.warn("Required service not available for lock recovery for cell {0} with instance id {1}. "
                    + "Lock recovery job will be re-executed...",
                    cellId, cellInstanceId);
            // Rethrown after the warning; the comment above relies on this propagating to the
            // scheduler for a re-run.
            throw e;
        } catch (RuntimeException e) {
            // Intercept and log exception.
            log.error(e, "Error while executing lock recovery for cell {0} with instance id {1}",
                    cellId, cellInstanceId);
            // Other runtime errors are logged with the cell and instance ids and then propagated
            // unchanged.
            throw e;
        }
    }

    private void runCellRecoveryJobs(JobExecutionContext context, Integer cellInstanceId, BaseObjectId cellId) {
        List<CellRecoveryJob> cellRecoveryJobs = getCellRecoveryJobs(context);
        // A null list skips this step; an empty list logs a count of 0 and runs nothing.
        if (cellRecoveryJobs == null) {
            log.info("No CellRecoveryJob instances found.");
            return;
        }
        log.info("{0} CellRecoveryJob instances found", cellRecoveryJobs.size());
        for (CellRecoveryJob cellRecoveryJob : cellRecoveryJobs) {
            log.debug("Running CellRecoveryJob: {0}", cellRecoveryJob);
            // Each recovery job receives both ids and runs on this thread; an exception from one
            // stops the rest and every later step.
            cellRecoveryJob.run(cellId, cellInstanceId);
        }
    }

    /*
     * Complete the recovery process..
     * 
     * deletes the record for failed cell details from the database.
     */
    private void completeRecovery(Integer instanceId, BaseObjectId cellId) {
        log.info("deleting record for failed cell {0}/{1} as recovery is complete",
                instanceId, cellId);
        Conversation conversation = ConversationFactory.getConversation();
        // The transaction is begun before the try, so the finally block rolls back only a
        // transaction this method opened.
        conversation.beginTransaction();
        try {
            HibernateFailedCellDaoImpl failedCellDao = new HibernateFailedCellDaoImpl();
            FailedCellModel failedCellModel = failedCellDao.findFailedCellByInstanceId(instanceId);
            // A missing record is only warned about, and the empty transaction is still committed.
            if (failedCellModel == null) {
                log.warn("No records found in failed cell table for {0}", instanceId);
            } else {
                failedCellDao.delete(failedCellModel);
            }
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @Override
    public FailoverServiceType getServiceType() {
        return FailoverServiceType.LockRecovery;
    }

    @Override
    public FailoverServiceData getServiceData() {
        // Service data is rebuilt from the job data map rather than from the values parsed in
        // innerDoExecute.
        return FailoverServiceHelper.makeLockRecoverySvcData(
                BaseObjectId.from(jobDetail.getJobDataMap().getString(CELL_ID)),
                jobDetail.getJobDataMap().getIntegerFromString(INSTANCE_ID));
    }
}
