package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.JobDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.OperationSet;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.library.exceptions.LMInternalException;
import com.vmware.ssdc.library.exceptions.UndeployException;
import com.vmware.ssdc.util.DateUtil;
import com.vmware.ssdc.util.ExceptionUtil;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskError;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.backendbase.backend.exception.ExceptionFilterUtil;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.JobDetail;
import com.vmware.vcloud.common.model.JobType;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.LastJobs;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.impl.BaseObjectImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CJob extends BaseObjectImpl<Jobs> implements IJob {
  private static Logger log = LoggerHelper.getLogger(CJob.class.getName());

  private static final int MAX_FIRST_LINE_MSG_LENGTH = 100;

  /**
   * Statuses after which a job no longer changes and its stop time is meaningful. The set is
   * unmodifiable.
   */
  static final Set<JobStatus> JOB_FINAL_STATUSES;

  private static final String defaultMinorErrorCode;
  static {
    // Initialize a default error code:
    // use InternalServerErrorException to fill in the minor error code.
    PresentationException defaultError =
        new InternalServerErrorException(MessageId.GENERIC_INTERNAL_ERROR);
    defaultMinorErrorCode = defaultError.getMinorErrorCode();

    // Set all final job statuses.
    Set<JobStatus> jobFinalStatuses = new HashSet<JobStatus>();
    jobFinalStatuses.add(JobStatus.STATUS_SUCCESS);
    jobFinalStatuses.add(JobStatus.STATUS_FAILURE);
    jobFinalStatuses.add(JobStatus.STATUS_ABORTED);
    JOB_FINAL_STATUSES = Collections.unmodifiableSet(jobFinalStatuses);
  }

  /**
   * Maximum number of characters that we support in a String field of a job that we persist
   * to database. For longer values an ellipsis is appended at the end. The maximum must match the
   * actual construction of the database table for jobs.
   */
  private static final int DB_MAX_TEXT_LENGTH = 2000;

  @Override
  public BaseObjectId getID() {
    return getModelObject().getId();
  }

  @Override
  public JobStatus getStatus() {
    return JobStatus.getEnum(getModelObject().getStatus());
  }

  @Override
  public void setStatus(JobStatus value) {
    getModelObject().setStatus(value.getValue());
  }

  @Override
  public Date getStartTime() {
    Date starttime = getModelObject().getStarttime();
    return starttime != null ? starttime : null;
  }

  @Override
  public void setStartTime(Date startTime) {
    getModelObject().setStarttime(startTime);
  }

  @Override
  public Date getStopTime() {
    JobStatus status = getStatus();
    // The stop time is reported only once the status is final (success, failure or aborted).
    // Otherwise this returns null even if a stop time is stored.
    if (!isJobStatusFinal(status)) return null;
    return getModelObject().getStoptime();
  }

  @Override
  public void setStopTime(Date stoptime) {
    getModelObject().setStoptime(stoptime);
  }

  @Override
  public String getFullDetails() {
    JobDetail jobDetail = getModelObject().getJobFullDetail();
    return jobDetail == null ? null : jobDetail.getFullDetail();
  }

  private void setFullDetails(String fullDetails) {
    if (fullDetails == null) { return; }
    JobDetail jobDetail = getModelObject().getJobFullDetail();
    if (jobDetail == null) {
      jobDetail = new JobDetail();
      jobDetail.setJob(getModelObject());
      jobDetail.setFullDetail(fullDetails);
      getModelObject().setJobFullDetail(jobDetail);
    } else {
      jobDetail.setFullDetail(fullDetails);
    }
  }

  private String getUIAdminMessage() {
    return getModelObject().getUIAdminMessage();
  }

  @Override
  public String getUIUserMessage() {
    return getModelObject().getUIUserMessage();
  }

  private int getAdminMajorErrorCode() {
    Integer adminMajorErrorCode = getModelObject().getAdminMajorErrorCode();
    if (adminMajorErrorCode == null) {
      // Unset major codes default to 500.
      return 500;
    }
    return adminMajorErrorCode;
  }

  private int getUserMajorErrorCode() {
    Integer userMajorErrorCode = getModelObject().getUserMajorErrorCode();
    if (userMajorErrorCode == null) {
      return 500;
    }
    return userMajorErrorCode;
  }

  @Override
  public String getUserName() {
    return getModelObject().getUserName();
  }

  @Override
  public BaseObjectId getUserId() {
    return getModelObject().getUserId();
  }

  @Override
  public BaseObjectId getOrgId() {
    return getModelObject().getOrgId();
  }

  @Override
  public String getOrgName() {
    return getModelObject().getOrgName();
  }

  @Override
  public TaskOperation getOperation() {
    return getModelObject().getOperation();
  }

  @Override
  public void setOperation(TaskOperation operation) {
    getModelObject().setOperation(operation);
  }

  @Override
  public String getOperationFull() {
    return getModelObject().getOperationFull();
  }

  @Override
  public void setOperationFull(String operationFull) {
    getModelObject().setOperationFull(operationFull);
  }

  private void setDebug(String debug) {
    // FIXME: how much data can be put into a database field?
    getModelObject().setDebug(truncateForDb("setDebug", debug));
  }

  @Override
  public EntityRef getObject() {
    return getModelObject().getObject();
  }

  @Override
  public void setObject(EntityRef object) {
    getModelObject().setObject(object);
  }

  @Override
  public ExternalObjectEntityRef getExternalObject() {
    return getModelObject().getExternalObject();
  }

  @Override
  public void setExternalObject(ExternalObjectEntityRef externalObject) {
    getModelObject().setExternalObject(externalObject);
  }

  private String getObjectTypeFull() {
    return getModelObject().getObjectTypeFull();
  }

  @Override
  public void setObjectTypeFull(String objectTypeFull) {
    getModelObject().setObjectTypeFull(objectTypeFull);
  }

  @Override
  public Integer getProgress() {
    return getModelObject().getProgress();
  }

  @Override
  public void setProgress(Integer progress) {
    getModelObject().setProgress(progress);
  }

  private boolean getCancelRequested() {
    return getModelObject().getCancelRequested();
  }

  @Override
  public void setCancelRequested(boolean cancelRequested) {
    getModelObject().setCancelRequested(cancelRequested);
  }

  public Integer getCellInstanceId() {
    return getModelObject().getCellInstanceId();
  }

  @Override
  public void setCellInstanceId(Integer cellInstanceId) {
    getModelObject().setCellInstanceId(cellInstanceId);
  }

  @Override
  public void setCellName(String cellName) {
    getModelObject().setCellName(cellName);
  }

  private EntityRef getPreProcessRequest() {
    return getModelObject().getPreProcessRequest();
  }

  private String getPreProcessRequestTypeName() {
    return getModelObject().getPreProcessRequestEndpointName();
  }

  @Override
  public BaseObjectId getOrgMemberId() {
    return getModelObject().getOrgMemberId();
  }

  private String getServiceName() {
    return getModelObject().getServiceName();
  }

  @Override
  public void setServiceName(String serviceName) {
    getModelObject().setServiceName(serviceName);
  }

  @Override
  public EntityRef getEntityRef() {
    return getModelObject().createEntityRef();
  }

  /**
   * A fresh job starts as UNKNOWN status, shown to clients as a PENDING task, with no times, ids
   * or parent, and with empty strings for the text fields.
   */
  protected void initializeModelObject() {
    Jobs jobModelObject = new Jobs();

    jobModelObject.setId(null);
    jobModelObject.setOperation(TaskOperation.UNKNOWN);
    jobModelObject.setStatus(JobStatus.STATUS_UNKNOWN.getValue());
    jobModelObject.setStarttime(null);
    jobModelObject.setStoptime(null);
    jobModelObject.setAdminDetails("");
    jobModelObject.setUserDetails("");
    jobModelObject.setJobFullDetail(null);
    jobModelObject.setDebug("");
    jobModelObject.setOperationFull("");
    // TODO: use Thread.currentThread().getId()
    jobModelObject.setThreadId(0);
    jobModelObject.setCellInstanceId(null);
    jobModelObject.setCellName("");
    jobModelObject.setUserId(null);
    jobModelObject.setOrgId(null);

    jobModelObject.setParentJob(null);
    jobModelObject.setJobsByRootJobId(null);

    jobModelObject.setObjectTypeFull("");
    jobModelObject.setUserName("");
    jobModelObject.setOrgName("");

    jobModelObject.setProgress(null);
    jobModelObject.setCancelRequested(false);

    jobModelObject.setUIAdminMessage("");
    jobModelObject.setUIUserMessage("");

    setModelObject(jobModelObject);
  }

  CJob() {
  }

  CJob(BaseObjectId id) {
    // Loads the job row by id, so the model is whatever the DAO returns for that id.
    setModelObject(new HibernateJobDao().get(id));
  }

  // FIXME: rethink what factory/constructor API we have.
  public CJob(Jobs job) {
    setModelObject(job);
  }

  /**
   * @param message - may be null.
   * @return first line or portion of the message; null if message is null.
   */
  private static String getFirstLineOfMessage(String message) {
    if (message == null) return null;

    // return just first line of the message and avoid very large strings
    // TODO: find a shorter summary of details below that is applicable in UI
    int index = message.indexOf('\n');
    if (index == -1) {
      // FIXME: it might be on a level of heuristic, doing it after trimming?
      if (message.length() > MAX_FIRST_LINE_MSG_LENGTH) {
        return String.format("%1$s...", message.substring(0, MAX_FIRST_LINE_MSG_LENGTH));
      } else {
        return message;
      }
    } else {
      return message.substring(0, index);
    }
  }

  @Override
  public void updateFailedJob(final Throwable e) {
    Locale locale = getModelObject().getLocale();
    log.debug(e, "updateFailedJob({0}) with locale={1}", e.getClass().getName(), locale);
    if (locale != null) {
      if (e instanceof PresentationException) {
        ((PresentationException) e).setLocale(locale);
      }
      LMException.userLocaleThreadLocal.set(locale);
    }
    getModelObject().setStoptime(DateUtil.now());
    getModelObject().setDebug(truncateForDb("setDebug", e.toString()));

    // TODO: passing filtered message to both admin and UI message
    String adminUIMessage = ExceptionFilterUtil.getFilteredMessage(e, true, locale);
    // for the UndeployException, the user UI message should be filtered same as the admin UI message.
    String userUIMessage =
        (e instanceof UndeployException) ? adminUIMessage
            : ExceptionFilterUtil.getFilteredMessage(e, false, locale);

    // keep appending to allow cleaning up
    String adminDetails =
        (getModelObject().getAdminDetails() == null) ? getFirstLineOfMessage(adminUIMessage) :
            getModelObject().getAdminDetails() + "  " + getFirstLineOfMessage(adminUIMessage);
    getModelObject().setAdminDetails(truncateForDb("setAdminDetails", adminDetails));

    String userDetails =
        (getModelObject().getUserDetails() == null) ? getFirstLineOfMessage(userUIMessage) :
            getModelObject().getUserDetails() + "  " + getFirstLineOfMessage(userUIMessage);
    getModelObject().setUserDetails(truncateForDb("setUserDetails", userDetails));

    getModelObject().setUIAdminMessage(truncateForDb("setUIAdminMessage", adminUIMessage));
    getModelObject().setUIUserMessage(truncateForDb("setUIUserMessage", userUIMessage));

    setFullDetails(ExceptionUtil.getStackTraceString(e));

    // set minor error code (if the exception is a PresentationException, we know how to
    // figure out the minor error code)
    if (e instanceof PresentationException) {
      PresentationException pe = (PresentationException) e;
      getModelObject().setMinorErrorCode(pe.getMinorErrorCode());
    } else {
      // FIXME: rethink this solution: if we have some presentation exception wrapped into
      // other exceptions, use the wrapped exception instead.
      final PresentationException pe = ExceptionFilterUtil.useWrappedPresentationExceptionErrorCodes(e);
      if (pe != null) {
        getModelObject().setMinorErrorCode(pe.getMinorErrorCode());
      }
    }

    int adminMajorErrorCode = ExceptionFilterUtil.getFilteredHttpErrorCode(e, true);
    getModelObject().setAdminMajorErrorCode(adminMajorErrorCode);
    int userMajorErrorCode = ExceptionFilterUtil.getFilteredHttpErrorCode(e, false);
    getModelObject().setUserMajorErrorCode(userMajorErrorCode);

    // The status is written last, after all the error fields. No Update is done here; the callers
    // persist the job.
    getModelObject().setStatus(JobStatus.STATUS_FAILURE.getValue());
  }

  /**
   * Update debug field and progress message as well as final status to abort a job.
   */
  @Override
  public void Abort(String message) {
    updateWithStatusAndMessage(message, JobStatus.STATUS_ABORTED);
  }

  @Override
  public void updateWithStatusAndMessage(String message, JobStatus status) {
    setStatusAndMessage(message, null, status);
    Update();
  }

  /**
   * Final statuses go through setFinalStatus so that the stop time is stamped. Non-final statuses
   * leave the stop time as it is.
   */
  private void setStatusAndMessage(String message, String debug, JobStatus status) {
    setMessage(message, debug);

    if (isJobStatusFinal(status)) {
      setFinalStatus(status);
    } else {
      setStatus(status);
    }
  }

  @Override
  public void setMessage(String message, String debug) {

    // If debug field not specified - use the message
    // FIXME: I'd like to remove this and give it explicitly.
    String debugMessage = debug != null ? debug : message;

    setDebug(debugMessage);

    // TODO: provide a better one?
    String adminUIMessage = message;
    String userUIMessage = message;

    String adminDetails = getFirstLineOfMessage(adminUIMessage);
    getModelObject().setAdminDetails(truncateForDb("setAdminDetails", adminDetails));

    String userDetails = getFirstLineOfMessage(userUIMessage);
    getModelObject().setUserDetails(truncateForDb("setUserDetails", userDetails));

    // the error message for UI is the message as well
    getModelObject().setUIAdminMessage(truncateForDb("setUIAdminMessage", adminUIMessage));
    getModelObject().setUIUserMessage(truncateForDb("setUIUserMessage", userUIMessage));

    // TODO: stack trace and the message are the same?
    setFullDetails(debugMessage);
  }

  @Override
  public void setFinalStatus(final JobStatus status) {
    getModelObject().setStoptime(DateUtil.now());
    getModelObject().setStatus(status.getValue());
  }

  /**
   * @param preProcessRequestEndpointName - Full type name of the request, registered for this
   *        endpoint.
   */
  @Override
  public void updateWithPreProcessorData(EntityRef preProcessRequest,
                                         String preProcessRequestEndpointName) {
    getModelObject().setPreProcessRequest(preProcessRequest);
    getModelObject().setPreProcessRequestEndpointName(preProcessRequestEndpointName);
    Update();
  }

  @Override
  public void FailureWithMessage(String message) {
    // FIXME: rethink API
    updateWithStatusAndMessage(message, JobStatus.STATUS_FAILURE);
  }

  /**
   * A null error is replaced with major code 500 and the generic minor code. Its message and stack
   * trace are null, so the text fields are cleared. This method does not call Update.
   */
  @Override
  public void FailureWithError(TaskError error) {
    if (error == null) {
      // FIXME: rethink default message for internal error
      error = new TaskError();
      error.setMajorErrorCode(500);
      error.setMinorErrorCode(defaultMinorErrorCode);
    }
    getModelObject().setAdminMajorErrorCode(error.getMajorErrorCode());
    getModelObject().setUserMajorErrorCode(error.getMajorErrorCode());
    getModelObject().setMinorErrorCode(error.getMinorErrorCode());
    setStatusAndMessage(error.getMessage(), error.getStackTrace(), JobStatus.STATUS_FAILURE);
  }

  /**
   * {@inheritDoc}
   * The following situations need to be handled depending on the stage when failure to update the
   * job occurred: We are always trying to find a job by id, because the failure can be of any
   * nature and the job could potentially be saved at this time. It also handles the situation when
   * there is a failure to update a job in the background, and then the job should be reset with the
   * as current, since HibernateConversation could become dirty with uncommitted changes.
   */
  @Override
  public void Failure(Throwable e) {
    log.error(e, "Job (id={0}) failed, starting to update job.", getID());
    // The conversation is restarted first, so changes left uncommitted by the failed work are not
    // flushed with the failure update.
    ConversationFactory.getConversation().restart();
    // The job is looked up again because the failure may have happened before or after it was
    // first saved.
    Jobs currentJob = new HibernateJobDao().get(getID());
    if (currentJob == null) {
      // updating job that is not saved in the database
      updateFailedJob(e);
      // No saved row exists, so the in-memory job with the failure data is inserted.
      insert();
    } else {
      // updating job that is saved in the database
      setModelObject(currentJob);
      updateFailedJob(e);
      Update();
    }
  }

  @Override
  public void Success() {
    // The job is reloaded from the database, so unsaved changes on this instance are discarded
    // before the success status and stop time are written.
    setModelObject(new HibernateJobDao().get(getID()));
    setFinalStatus(JobStatus.STATUS_SUCCESS);
    Update();
  }

  @Override
  public void SetObjectFields(EntityRef object) {
    getModelObject().setObject(object);
    // The thread id is a long and is narrowed to int here.
    getModelObject().setThreadId((int) Thread.currentThread().getId());
  }

  @Override
  public void updateJobUserContext() {
    SecurityContext securityContext =
        BeanProvider.getInstance().getSecurityManager().getSecurityContext();
    getModelObject().setUserId(securityContext.getUserId());
    getModelObject().setOrgId(securityContext.getOrganizationId());
    getModelObject().setUserName(securityContext.getUserName());
    getModelObject().setOrgName(securityContext.getOrganizationName());
    getModelObject().setLocale(securityContext.getLocale());
    getModelObject().setOrgMemberId(securityContext.getLoginMemberId());
  }

  @Override
  public void updateJobUserContext(BaseObjectId userId, String userName, BaseObjectId orgId,
                                   String orgName, BaseObjectId orgMemberId) {
    getModelObject().setUserId(userId);
    getModelObject().setOrgId(orgId);
    getModelObject().setUserName(userName);
    getModelObject().setOrgName(orgName);
    getModelObject().setOrgMemberId(orgMemberId);
  }

  @Override
  public void setRootJobId(BaseObjectId jobId) {
    // The root job is attached as the loaded row itself, not only as its id.
    getModelObject().setJobsByRootJobId(new HibernateJobDao().get(jobId));
  }

  @Override
  public void setParentJobId(BaseObjectId parentJobId) {
    // The parent is loaded through the id constructor and only its model object is kept.
    getModelObject().setParentJob((new CJob(parentJobId)).getModelObject());
  }

  @Override
  public void Update() {
    setFullProperties();
    super.update();
    if (getModelObject().getJobType() == JobType.JOB.getValue()) {
      UpdateOrInsertLastJob(this);
    }
  }

  @Override
  public void insert() {
    setFullProperties();
    super.insert();

    if (getModelObject().getJobType() == JobType.JOB.getValue()) {
      UpdateOrInsertLastJob(this);
    }
  }

  /**
   * The object type name is derived only when an object is set. The operation text is derived only
   * for services named under com.vmware.vcloud.
   */
  private void setFullProperties() {
    // Get the full property based on what we know about the job.
    if (getModelObject().getObject() != null) {
      getModelObject().setObjectTypeFull(JobString.getObjectTypeString(getModelObject().getObject().getType()));
    }
    // FIXME: this should only be done for internal jobs with an HTTP method
    String serviceName = getModelObject().getServiceName();
    boolean isInternal = serviceName.startsWith("com.vmware.vcloud");
    if (isInternal) {
      getModelObject().setOperationFull(JobString.getJobOperationString(getModelObject().getObject(),
          JobStatus.getEnum(getModelObject().getStatus()), getModelObject().getOperation()));
    }
  }

  public static CJob findJob(BaseObjectId jobId) {
    return findJob(jobId, false);
  }

  public static CJob findJob(BaseObjectId jobId, boolean refresh) {
    // With refresh set, the loaded object is re-read from the database so that cached state is
    // replaced.
    Jobs jobData = new HibernateJobDao().get(jobId);
    if (refresh) {
      new HibernateJobDao().refresh(jobData);
    }
    return jobData == null ? null : new CJob(jobData);
  }

  /**
   * Insert job's id into last_jobs table. If another row with the same object's id exists for the
   * give job's object type, update it with a new job's row id and reset job updated as null
   * (indicating new job running).
   *
   * Multiple jobs can run for a single object, so we need to store the latest job that runs on the
   * object: this is a rule based on job's starttime.
   *
   * From the other hand, updating of the last job with success/failure can happen asynchronously
   * when the earlier job runs. Setting updated with the actual timestamp when this job has saved
   * only works if this is the latest job for this object, therefore we have to set updated with
   * repective join to jobs table.
   *
   */
  private static void UpdateOrInsertLastJob(IJob job) {
    // object may not be set for some jobs - we don't need to process such jobs.
    if (job.getObject() == null) {
      log.debug("No object - returning");
      return;
    }
    // uncreated resource placeholder used for VAPP_TEMPLATE job and there is many many of them
    // running, no need to add all of them to last_jobs table
    if (Constants.UNCREATED_RESOURCE_ID.equals(BaseObjectId.from(job.getObject()))) {
      log.debug("Uncreated resource - returning: " + job.getObject().getId());
      return;
    }

    JobDao dao = new HibernateJobDao();
    BaseObjectId lastJobId = null;
    Date lastJobStoptime = null;

    // A running job always becomes the last job, with a null stop time.
    if (job.getStatus() == JobStatus.STATUS_PROGRESS
        || job.getStatus() == JobStatus.STATUS_PROGRESS_PREPROCESS) {
      // if job is in progress we insert last_jobs with this job id (and stoptime null)
      lastJobId = job.getID();
      lastJobStoptime = null;
    } else {
      // if job is not in progress, insert into last_jobs the previous or the first in progress
      // job's id (if it exists) or, if not, this job id and stoptime.
      Jobs lastPendingJob = dao.findLastPendingJobByObjectTypeAndId(job.getObject());
      if (lastPendingJob != null) {
        log.debug("Found last pending job: [{0}], status=[{1}]", job.getObject().toString(),
            job.getStatus().getValue());
        lastJobId = lastPendingJob.getId();
        lastJobStoptime = null;
      } else {
        log.debug("No last pending job   : [{0}], status=[{1}]", job.getObject().toString(),
            job.getStatus().getValue());
        lastJobId = job.getID();
        lastJobStoptime = job.getStopTime();
      }
    }

    Conversation conversation = ConversationFactory.getConversation();
    conversation.beginTransaction();
    try {
      LastJobs lastJobInDb = dao.findLastJob(job.getObject());
      if (lastJobInDb != null) {
        log.debug("Update last job       : [{0}], status=[{1}], [{2}]", job.getObject().toString(),
            job.getStatus().getValue(), lastJobStoptime);
        dao.updateLastJob(lastJobInDb,
            new CJob(lastJobId).getModelObject(),
            lastJobStoptime);
      } else {
        log.debug("Insert last job       : [{0}], status=[{1}], [{2}]", job.getObject().toString(),
            job.getStatus().getValue(), lastJobStoptime);
        dao.insertLastJob(new CJob(lastJobId).getModelObject(),
            job.getObject(),
            lastJobStoptime);
      }
      // After a commit the transaction is no longer active, so the finally block rolls back only
      // when a lookup, update or insert throws. The exception still reaches the caller.
      conversation.commitTransaction();
    } finally {
      conversation.rollBackTransactionIfActive();
    }
  }

  /**
   * Get fully configured TaskSpec instance, based on all information related to this job and
   * objects locked (busy) by this job.
   *
   * @return fully configured task row
   */
  @Override
  public TaskSpec getTaskSpec() {
    TaskSpec taskSpec = getPartialTaskSpec();
    // and, collect all busy (locked) entities for this job
    EntityRef taskRef = taskSpec.getEntityRef();
    taskSpec.setBusyEntities(BeanProvider.getInstance().getBusyObjectService()
                             .getBusyEntitiesForTask(taskRef));
    return taskSpec;
  }

  /**
   * Get partially initialized TaskSpec instance, based on eager-loaded parent job only. Application
   * may need: object and busy object (lazy-loaded). Busy objects are only loaded in full task and
   * not partial task.
   *
   * @return partially configured task row
   */
  @Override
  public TaskSpec getPartialTaskSpec() {
    // Construct task reference, based on the top level job id:
    // numeric id, general typename, string name.
    EntityRef taskRef = getModelObject().createEntityRef();
    // the task is named after the job's object, if any
    taskRef.setName(getObject() == null ? null : getObject().getName());

    EntityRef owner = constructOwnerEntityRef();

    TaskStatus taskStatus = convertJobStatus(getStatus());
    TaskSpec taskSpec = new TaskSpec(taskRef, taskStatus, owner);
    taskSpec.setExternalOwner(getExternalObject());
    taskSpec.setOrganization(new EntityRef(
        getOrgId().toString(), "com.vmware.vcloud.entity.org", getOrgName()));

    // TODO: move to the constructor
    taskSpec.setObjectTypeFull(getObjectTypeFull());
    taskSpec.setOperation(getOperationFull());

    taskSpec.setStartTime(getStartTime());
    taskSpec.setStopTime(getStopTime());

    taskSpec.setUser(new EntityRef(
        getUserId().toString(), "com.vmware.vcloud.entity.user", getUserName()));

    BaseObjectId orgMemberId = getOrgMemberId();
    if (orgMemberId != null) {
      taskSpec
          .setOrgMember(new EntityRef(orgMemberId.toString(), "com.vmware.vcloud.entity.user", getUserName()));
    }

    // expiry time is constructed from the start time and the activity log retention days
    taskSpec.setExpiryTime(constructExpiryTime());

    // Admin sessions get the admin details, the admin message and code, and the stack trace. All
    // other sessions get the user variants.
    boolean isAdmin = isAdminSecurityContext();
    taskSpec.setDetails(isAdmin ? getModelObject().getAdminDetails() : getModelObject()
        .getUserDetails());
    // The error is non-null only for failed jobs.
    taskSpec.setError(convertToTaskError(isAdmin));
    taskSpec.setProgress(getProgress());
    taskSpec.setCancelRequested(getCancelRequested());
    taskSpec.setOperationName(getOperation().name());
    taskSpec.setServiceName(getServiceName());
    final EntityRef preProcessRequestRef = getPreProcessRequest();
    if (preProcessRequestRef != null) {
      final String preProcessRequestTypeName = getPreProcessRequestTypeName();
      // A pre-process request is stored together with its endpoint type name by
      // updateWithPreProcessorData.
      assert preProcessRequestTypeName != null;
      taskSpec.setPreProcessorRequest(preProcessRequestRef);
      taskSpec.setPreProcessRequestTypeName(preProcessRequestTypeName);
    }
    return taskSpec;
  }

  /**
   * @return - either null, or EntityReference for the job {@code object}.
   */
  private EntityRef constructOwnerEntityRef() {
    // If job entity ref is set, that will be owner of the task
    return getObject();
  }

  /**
   * The task expiry time is constructed from the start time and the number of days the activity
   * log is kept.
   *
   * @return task expiry time.
   */
  private Date constructExpiryTime() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(getStartTime());
    int activityLogKeepDays = DbConfig.UI.GetActivityLogKeepDays();
    cal.add(Calendar.DATE, activityLogKeepDays);
    return cal.getTime();
  }

  /**
   * Maps every known job status onto the API task status. A new JobStatus value must be added
   * here, or building a task spec for it throws.
   */
  private TaskStatus convertJobStatus(JobStatus jobStatus) {
    switch (jobStatus) {
      case STATUS_UNKNOWN:
        return TaskStatus.PENDING;
      case STATUS_PROGRESS_PREPROCESS:
        return TaskStatus.PRE_RUNNING;
      case STATUS_PROGRESS:
        return TaskStatus.RUNNING;
      case STATUS_SUCCESS:
        return TaskStatus.SUCCESS;
      case STATUS_FAILURE:
        return TaskStatus.ERROR;
      case STATUS_ABORTED:
        return TaskStatus.ABORTED;
      default:
        // FIXME: rethink
        throw new LMInternalException(String.format("Invalid job status %1$s", jobStatus
            .toString()));
    }
  }

  private boolean isAdminSecurityContext() {
    // TODO: temporary solution - rethink job status structure.
    // Admin UI uses string admin_details and
    // the user UI uses string user_details to
    // display details. Two different messages
    // provided by the cloud backend.
    // The messages shown depend on whether the
    // session is authorized for system admin operations.
    OperationsManager opsMgr = BeanProvider.getInstance().getOperationsManager();
    final OperationSet opsSet = opsMgr.getAuthorizedInSession();
    return opsSet.isOperationAllowed(Operation.SYS_ADMIN_ONLY);
  }

  private TaskError convertToTaskError(boolean isAdmin) {
    // A failed job without a stored message gets an empty message and a warning log rather than a
    // null message.
    if (getStatus() == JobStatus.STATUS_FAILURE) {
      TaskError taskError = new TaskError();
      // For internal errors, the admin is presented with the full error message
      // while TP/Users - filtered error message.
      String message = isAdmin ? getUIAdminMessage() : getUIUserMessage();
      if (message == null) {
        log.warn("Error message is not set for failed job {0} of object {1}.",
            getID(), getObject() == null ? null : getObject().toString());
        message = "";
      }
      taskError.setMessage(message);
      taskError.setMajorErrorCode(isAdmin ? getAdminMajorErrorCode() : getUserMajorErrorCode());
      // FIXME: else get from exception
      String minorErrorCode = getModelObject().getMinorErrorCode();
      // fall back to the generic internal error code
      taskError.setMinorErrorCode(minorErrorCode != null ? minorErrorCode : defaultMinorErrorCode);
      if (isAdmin) {
        taskError.setStackTrace(getFullDetails());
      }
      return taskError;
    }
    return null;
  }

  @Override
  public JobType getJobType() {
    return JobType.getJobType(getModelObject().getJobType());
  }

  /**
   * This method indicates what type of a job this instance of job-like object represents.
   *
   * @param jobType - value that indicates job type.
   */
  @Override
  public void setJobType(JobType jobType) {
    // Null is rejected, because the stored value is the numeric value of the enum.
    if (jobType == null) throw new NullPointerException("jobType");
    getModelObject().setJobType(jobType.getValue());
  }

  /**
   * Values of 2000 characters or more are cut to the first 1996 characters plus "...", so a
   * 2500-character text is stored as 1999 characters; null and shorter texts pass through
   * unchanged. The limit must match the jobs table columns.
   */
  private static String truncateForDb(String textName, String text) {
    if ((text != null) && (text.length() >= DB_MAX_TEXT_LENGTH)) {
      log.error("Message {0} is too long {1} to insert into database.", textName, text.length());
      if (log.isDebugEnabled()) {
        // special handling for curly braces, they are commonly used in URLs and
        // logger is attempting formatting with text, which then breaks down if
        // there are no more real parameters to fill those curly braces in the log
        final String escapedText = text.replace("{", "'{'").replace("}", "'}'");
        // create a special message that has full body of the text set as the
        // message for the logger, no signature needed
        log.debug(escapedText);
      }
      // store part of the text to database
      return text.substring(0, DB_MAX_TEXT_LENGTH - 4) + "...";
    } else {
      return text;
    }
  }

  public static boolean isJobStatusFinal(final JobStatus status) {
    return JOB_FINAL_STATUSES.contains(status);
  }

  // TODO: OPS can be either EntityRef or BaseObjectId.
  public BaseObjectId getObjectId() {
    return BaseObjectId.from(getObject());
  }

  // TODO: OPS - can use getObject().getType() or getObjectTypeFull()
  public String getEntityType() {
    // Returns "" rather than null when there is no object or the object has no type.
    if (getObject() == null) return "";
    String objectType = getObject().getType();
    if (objectType == null) return "";
    return objectType;
  }
}
