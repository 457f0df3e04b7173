package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IAkimbiTask;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.util.DateUtil;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskError;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.JobType;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JobManager creates and records jobs for operations performed on the cloud.
 * Operations can depend on subordinate operations and this dependency is
 * also recorded, using a job stack kept by the state manager.
 */
public class JobManager implements JobManagerInterface, InitializingBean {
    /**
     * Assigned once in afterPropertiesSet so the deprecated static methods can reach the
     * container-managed bean. It is volatile so that assignment is visible to other threads. Until
     * the bean is initialized it is null, and every static method fails with a
     * NullPointerException.
     */
    private static volatile JobManagerInterface INSTANCE;
    private static final Logger log = LoggerHelper.getLogger(JobManager.class.getName());
    private static final Map<TaskStatus, JobStatus> TASK_TO_JOB_STATUS_MAP;

    @Autowired
    private IStateManager stateManager;

    static {
        // A TaskStatus missing from this map converts to null.
        Map<TaskStatus, JobStatus> map = new HashMap<TaskStatus, JobStatus>();
        map.put(TaskStatus.PENDING,      JobStatus.STATUS_UNKNOWN);
        map.put(TaskStatus.PRE_RUNNING,  JobStatus.STATUS_PROGRESS_PREPROCESS);
        map.put(TaskStatus.RUNNING,      JobStatus.STATUS_PROGRESS);
        map.put(TaskStatus.SUCCESS,      JobStatus.STATUS_SUCCESS);
        map.put(TaskStatus.ERROR,        JobStatus.STATUS_FAILURE);
        map.put(TaskStatus.ABORTED,      JobStatus.STATUS_ABORTED);
        TASK_TO_JOB_STATUS_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null for a null or unmapped status, so callers must handle a null result.
     * updateCustomJob treats null as "no status change".
     */
    @Override
    public JobStatus convertToJobStatus(TaskStatus taskStatus) {
        return TASK_TO_JOB_STATUS_MAP.get(taskStatus);
    }

    /**
     * Create a parent job with null object reference.
     */
    @Override
    public IJob createParentJob(TaskOperation operation) {
        return createParentJob(operation, (EntityRef) null);
    }

    /**
     * Create a job that does not put itself into the job stack.
     *
     * @param operation specifies the operation that this job performs
     * @param object references the object being operated on
     * @param user references the user who initiates the job
     * @param userName username of the user who initiates the job
     * @param organization references the organization that the user belongs to
     * @param organizationName name of the organization that the user belongs to
     * @param orgMember references the user node under the organization
     * @param progress specifies the job progress that is initialized to
     * @return the created job
     */
    @Override
    public IJob createJob(TaskOperation operation, EntityRef object, BaseObjectId user,
                          String userName, BaseObjectId organization, String organizationName,
                          BaseObjectId orgMember, Integer progress) {
        // create a job and set its job progress
        CJob job = createJob(operation, object, JobStatus.STATUS_PROGRESS, null, DateUtil.now(),
                DateUtil.MAX_DATE_VALUE, JobType.JOB, "com.vmware.vcloud");
        job.updateJobUserContext(user, userName, organization, organizationName, orgMember);
        job.setProgress(progress);
        job.insert();
        return job;
    }

    @Override
    public IJob createJob(TaskOperation operation, EntityRef object) {
        CJob job = createJob(operation, object, JobStatus.STATUS_PROGRESS, null, DateUtil.now(),
                             DateUtil.MAX_DATE_VALUE, JobType.JOB, "com.vmware.vcloud");
        // The root id is the job's own ID, which exists only after insert, so insert must come
        // first.
        job.updateJobUserContext();
        job.insert();
        job.setRootJobId(job.getID());
        job.update();

        return job;
    }

    /**
     * create job log entry for a broad range of operation that is not backed by TaskOperation
     * @param taskSpec is the object that specifies the operation that this job performs
     * @return the created job
     */
    @Override
    public IJob createCustomJob(TaskSpec taskSpec) {
        // validate input
        validateServiceNameForCustomJob(taskSpec.getServiceName());
        // Both checks run before any job is built, so a rejected spec persists nothing.
        validateJobOwner(taskSpec.getOwner());

        JobStatus status = convertToJobStatus(taskSpec.getStatus());
        // set startDate to now
        // set stopTime to now if INSERT with completed status, or to MAX_VALUE otherwise
        Date stopTime = CJob.isJobStatusFinal(status) ? DateUtil.now() : DateUtil.MAX_DATE_VALUE;

        // if operation name is empty, the default one is used
        String operationName = taskSpec.getOperationName();
        // A non-empty name must exactly match a TaskOperation constant, because it goes to valueOf
        // unchanged.
        TaskOperation operation = StringUtils.isNotEmpty(operationName) ?
                TaskOperation.valueOf(operationName) : TaskOperation.JOB_CUSTOM;

        CJob job = createJob(operation, null, status, null, DateUtil.now(), stopTime, JobType.JOB, taskSpec.getServiceName());

        // update the user context of the job; its user and org are the spec's org member's
        job.updateJobUserContext();
        job.updateJobUserContext(BaseObjectId.from(taskSpec.getUser()), taskSpec.getUser().getName(),
                BaseObjectId.from(taskSpec.getOrganization()), taskSpec.getOrganization().getName(),
                BaseObjectId.from(taskSpec.getOrgMember()));

        // set owner and external owner
        EntityRef owner = taskSpec.getOwner();
        // The owner replaces the null object given to createJob. validateJobOwner has already
        // rejected task-typed owners.
        job.setObject(owner);
        job.setExternalObject(taskSpec.getExternalOwner());

        // set progress if it is specified
        Integer progress = taskSpec.getProgress();
        if (progress != null) {
            job.setProgress(progress);
        }

        // set the error status if it is specified
        TaskError error = taskSpec.getError();
        // The error is recorded only with a failure status and is ignored for any other status.
        if (status==JobStatus.STATUS_FAILURE && error != null) {
            job.FailureWithError(error);
        }

        // set details if it is specified
        String details = taskSpec.getDetails();
        if (details != null) {
            job.setMessage(details, null);
        }

        // The row is inserted before the object type, operation string and root id are set. The
        // root id needs the generated ID, and the update at the end persists all three.
        job.insert();

        // set the type of external owner if it exists
        if (job.getExternalObject() != null) {
            String objectTypeFull = taskSpec.getObjectTypeFull();
            if (StringUtils.isEmpty(objectTypeFull)) {
                // When no type is given, the generic external-object type string is used. If that
                // lookup is empty too, the type is left unset.
                objectTypeFull = JobString.getObjectTypeString("com.vmware.vcloud.entity.externalObject");
            }
            if (StringUtils.isNotEmpty(objectTypeFull)) {
                job.setObjectTypeFull(objectTypeFull);
            }
        }

        // set the operation string to be displayed in UI if it is specified
        String operationString = taskSpec.getOperation();
        if (operationString==null) {
            // The default display string is built from the owner, the status and JOB_CUSTOM, even
            // when a custom operation name was supplied.
            operationString = JobString.getJobOperationString(taskSpec.getOwner(),
                    convertToJobStatus(taskSpec.getStatus()), TaskOperation.JOB_CUSTOM);
        }
        if (operationString!=null) {
            job.setOperationFull(operationString);
        }

        job.setRootJobId(job.getID());
        job.update();
        return job;
    }

    @Override
    public IJob updateCustomJob(TaskSpec taskSpec) {
        BaseObjectId jobId = BaseObjectId.from(taskSpec.getEntityRef());
        CJob job = CJob.findJob(jobId);
        // The lookup runs before any field changes, so an unknown id modifies nothing.
        if (job == null) throw new ResourceNotFoundException(taskSpec.getEntityRef());

        //update the job data only if it is new data
        Integer newProgress = taskSpec.getProgress();
        if (newProgress!=null && newProgress!=job.getProgress()) {
            job.setProgress(newProgress);
        }

        JobStatus newStatus = convertToJobStatus(taskSpec.getStatus());
        String newDetails = taskSpec.getDetails();
        if (newDetails!=null && newDetails!=job.getUIUserMessage()) {
            job.setMessage(newDetails, null);
        }

        // Status goes through setJobStatus only when it differs from the stored one. Resending the
        // current final status therefore succeeds, while any other change out of a final status is
        // rejected.
        if (newStatus!=null && newStatus!=job.getStatus()) {
            TaskError error = taskSpec.getError();
            setJobStatus(job, newStatus, error); // check state diagram
            job.Update();
        }

        String newOperationString = taskSpec.getOperation();
        String oldOperationString = job.getOperationFull();
        if (newOperationString!=null && newOperationString!=oldOperationString) {
            job.setOperationFull(newOperationString);
        }

        // One update persists the progress, message and operation changes together.
        job.update();
        return job;
    }

    // Shared by the public job creation methods
    private static CJob createJob(TaskOperation operation, EntityRef object, JobStatus jobStatus,
                                  Exception errorToInclude, Date startTime, Date stopTime,
                                  JobType jobType, String serviceName) {
        // Builds the job without persisting it; every caller inserts it, directly or through
        // saveJob.
        CJob job = new CJob();
        job.setOperation(operation);
        job.setObject(object);
        job.setStatus(jobStatus);
        job.setStartTime(startTime);
        job.setStopTime(stopTime);
        populateCurrentCellInfo(job);
        job.setJobType(jobType);
        job.setServiceName(serviceName);

        // A failed job is still created when no error is supplied; the gap is only logged.
        if (jobStatus == JobStatus.STATUS_FAILURE) {
            if (errorToInclude != null) {
                job.updateFailedJob(errorToInclude);
            } else {
                log.warn("A failed {0} job is created without error information. object = {1}",
                        operation, (object == null) ? null : object.toString());
            }
        }

        return job;
    }

    /**
     * Create job that should be parent of subsequent jobs
     */
    @Override
    public IJob createParentJob(TaskOperation operation, EntityRef object) {
        if (object != null) {
            log.debug("**** Doing operation {0} on {1}", operation, object.toString());
        }

        CJob job = createJob(operation, object, JobStatus.STATUS_PROGRESS, null, DateUtil.now(),
                             DateUtil.MAX_DATE_VALUE, JobType.JOB, "com.vmware.vcloud");
        job.updateJobUserContext();
        // The job is pushed onto the stack, so jobs saved until the matching parentJobReturn
        // become its children.
        saveJob(job, true);

        return job;
    }

    /*
     * Should be called when the function that is associated with this job returns
     */
    @Override
    public void parentJobReturn() {
        // Each createParentJob must be paired with exactly one call here. The pop removes whatever
        // job is on top of the stack.
        Stack<IJob> jobStack = stateManager.getJobStack();
        if (jobStack.empty()) {
            log.debug("WARNING: Job stack is empty when expecting something on it");
        }
        jobStack.pop();
    }

    /**
     * createTask creates an AkimbiTask context, that runs 'runnable' in a separate thread
     * @return the AkimbiTask
     */
    @Override
    public IAkimbiTask createTask(Runnable runnable) {
        CAkimbiTask akimbiTask = new CAkimbiTask(runnable);
        // The runnable starts on a new thread at the caller's priority, and the task is returned
        // without waiting for it.
        akimbiTask.runNewThreadWithParentThreadPriority();
        return akimbiTask;
    }

    /*
     * Add an entry to the activity log.  Note that this is not exactly a job because it does not
     * put itself on the job stack for subordinate jobs or services.  Unlike regular jobs, Activity
     * log entries have the same start and stop times (=not duration)
     *
     * @param operation       identifies the operation
     * @param object          object on which the operation is performed
     * @param success         whether the logged operation was successful or not
     * @param errorToInclude  error recorded on a failed entry
     */
    @Override
    public IJob addJobLog(TaskOperation operation, EntityRef object, boolean success,
                          Exception errorToInclude) {
        log.debug("**** Add activity log: <{0}> <{1}>", operation,
                (object == null) ? null : object.toString());

        JobStatus jobStatus;
        if (success) {
            jobStatus = JobStatus.STATUS_SUCCESS;
        } else {
            jobStatus = JobStatus.STATUS_FAILURE;
        }
        // Using one timestamp for start and stop makes the entry zero-length.
        Date dateNow = DateUtil.now();
        CJob job = createJob(operation, object, jobStatus, errorToInclude, dateNow, dateNow,
                             JobType.JOB, "com.vmware.vcloud");
        job.updateJobUserContext();
        // The entry is never pushed, so it can be a child of the current parent but never a parent
        // itself.
        saveJob(job, false);

        return job;
    }

    /**
     * Inserts the job as a root job or as a child of the job on top of the stack.
     *
     * @param job
     * @param goingToPush
     */
    private void saveJob(CJob job,
                         boolean goingToPush) {
        Stack<IJob> jobStack = stateManager.getJobStack();
        // An empty stack means there is no enclosing parent. The job becomes its own root, and the
        // state manager records its id for subordinate jobs. Insert assigns the ID and update
        // stores the root id.
        if (jobStack.empty()) {     // is this the parent job?
            // this is the root job
            job.insert();
            job.setRootJobId(job.getID());
            stateManager.setRootJobId(job.getID());
            job.update();    // will update root job
        } else {       // subordinate job
            // The root id comes from the state manager, and the parent is the top of the stack.
            // The stack is left unchanged here.
            job.setRootJobId(stateManager.getRootJobId());
            job.setParentJobId(jobStack.peek().getID());
            job.insert();
        }
        if (goingToPush == true) {
            jobStack.push(job);   // jobs saved while this one is on the stack become its children
        }
    }

    private static void populateCurrentCellInfo(CJob job) {
        // Only IllegalStateException is caught, meaning the cell manager is unavailable. That case
        // records id -1 and an empty cell name; any other exception propagates.
        try{
            CellManager cellManager = BeanProvider.getInstance().getCellManager();
            job.setCellInstanceId(cellManager.getCurrentCellInstanceId());
            job.setCellName(cellManager.getCurrentCellName());
        }
        catch(IllegalStateException ex){
            // For UTs
            job.setCellInstanceId(-1);
            job.setCellName("");
        }
    }

    /**
     * Update the status of a CJob. This function is supposed to be used internally within this class only.
     *
     * @param job the existing CJob data that has been modified
     * @param newStatus new job status
     * @param error task error, if job status is TaskStatus.ERROR
     */
    private static void setJobStatus(CJob job, JobStatus newStatus, TaskError error) {
        // A job in a final status can no longer change status, and the attempt is reported as a
        // bad request.
        if(CJob.isJobStatusFinal(job.getStatus())) {
            throw new BadRequestException(MessageId.INVALID_TASK_STATUS);
        }

        // Success and abort use setFinalStatus, and failure carries the given error. Every other
        // status is set directly and stays non-final.
        if(newStatus==JobStatus.STATUS_SUCCESS || newStatus==JobStatus.STATUS_ABORTED) {
            job.setFinalStatus(newStatus);
        } else if(newStatus==JobStatus.STATUS_FAILURE) {
            job.FailureWithError(error);
        } else {
            job.setStatus(newStatus);
        }
    }

    /**
     * the service name of a custom job cannot be in the same package name of vmware.
     * @param serviceName service name specified by user
     */
    private static void validateServiceNameForCustomJob(String serviceName) {
        // The prefix check is case-sensitive, and it is the same prefix that built-in jobs use as
        // their service name. A null name throws NullPointerException here.
        if(serviceName.startsWith("com.vmware.vcloud")) {
            throw new BadRequestException(MessageId.INVALID_SERVICE_NAME, serviceName);
        }
    }

    /**
     * if owner is specified, its type cannot be task
     * @param owner owner of the custom job
     */
    private static void validateJobOwner(EntityRef owner) {
        // Only a supplied owner is checked, and its type must not exactly equal the task type
        // string.
        if(owner != null && owner.getType().equals("com.vmware.vcloud.entity.task")) {
            throw new BadRequestException(MessageId.INVALID_OWNER_TASK);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection. It publishes this bean for the static methods.
        INSTANCE = this;
    }


    // The following static methods are left for backward-compatibility purposes.

    /**
     * @Deprecated use {@link JobManagerInterface#createParentJob(TaskOperation, EntityRef)} instead
     */
    @Deprecated
    public static IJob CreateParentJob(TaskOperation operation, EntityRef object) {
        return INSTANCE.createParentJob(operation, object);
    }

    /**
     * @Deprecated use {@link JobManagerInterface#createJob(TaskOperation, EntityRef)} instead
     */
    @Deprecated
    public static IJob CreateJob(TaskOperation operation, EntityRef object) {
        return INSTANCE.createJob(operation, object);
    }

    /**
     * @Deprecated use {@link JobManagerInterface#parentJobReturn()} instead
     */
    @Deprecated
    public static void ParentJobReturn() {
        INSTANCE.parentJobReturn();
    }

}
