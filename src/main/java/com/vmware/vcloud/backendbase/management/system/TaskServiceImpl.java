package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.CJob;
import com.vmware.ssdc.backendbase.EndToEndOperationIdHelper;
import com.vmware.ssdc.backendbase.JobCollection;
import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IJobCollection;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.ISysOrganization;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.services.BusyObjectService;
import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.ssdc.backendbase.util.DenialOfServiceUtil;
import com.vmware.ssdc.backendbase.util.ExternalLocalizationUtils;
import com.vmware.ssdc.library.exceptions.LMCouldNotFindObjectWithID;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.activity.toolkit.ActivityTemplate;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.api.presentation.service.TaskService;
import com.vmware.vcloud.backendbase.annotation.security.Secure;
import com.vmware.vcloud.backendbase.common.validate.ValidationUtil;
import com.vmware.vcloud.backendbase.event.TaskEventBuilder;
import com.vmware.vcloud.backendbase.management.system.dao.TaskDao;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.diagnostics.Diagnostics;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationStatus;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of the public service that creates, manages, and queries
 * tasks.
 * 
 */
public class TaskServiceImpl implements TaskService, TaskServiceInt,
      BlockedTaskEvent.Emitter {

   /**
    * Operation name of ''task view'', used to evaluate Operation authorization
    * for a given EntityRef to a task.
    */
   private static final String OPERATION_TASK_VIEW_NAME =
         Operation.TASK_VIEW.getName();

   /**
    * Logger instance for log and trace messages.
    */
   private static final Logger log = LoggerHelper
         .getLogger(TaskServiceImpl.class.getName());

   /**
    * Default value of bundle symbolic name to be used when it can not be
    * obtained.
    */
   private static final String NULL_COMPONENT = "NULL_COMPONENT";

   /**
    * The interval in milliseconds at which
    * {@link #getAndHandleBlockingTaskUpdateFromDB()} is scheduled to run.
    */
   public static final long BLOCKING_TASK_STATUS_RETRIEVAL_TIMER_INTERVAL_MILLIS =
         300000L;

   /**
    * Map of task operation names to executors that can execute the respective
    * tasks. The implied contract is that entries are never removed and that all
    * entries may be added before any tasks execute; else concurrency handling
    * is broken.
    */
   ConcurrentMap<TaskOperation, TaskExecutor> taskExecutors =
         new ConcurrentHashMap<TaskOperation, TaskExecutor>();

   /**
    * Map of {@link TaskExecutor} instances to a String representation of the
    * OSGI bundle that owns the task. This is used in {@link TaskModel} to
    * persist the component name that originated the task.
    */
   ConcurrentMap<TaskExecutor, String> taskComponentMap =
         new ConcurrentHashMap<TaskExecutor, String>();

   /**
    * Listeners of blocked task events.
    */
   CopyOnWriteArrayList<BlockedTaskEvent.Listener> blockedTaskListeners =
         new CopyOnWriteArrayList<BlockedTaskEvent.Listener>();

   /**
    * Security manager used to get organization references.
    */
   @Autowired
   private ISecurityManager securityManager;

   /**
    * Manager object that handles job manipulations.
    */
   @Autowired
   private JobManagerInterface jobManager;

   /**
    * {@link ActivityTemplate} used to run {@link TaskActivity} instances.
    */
   @Autowired
   @Qualifier("pausableActivityTemplate")
   private ActivityTemplate activityTemplate;

   /**
    * Manager object that interfaces with the Cell Manager bundle.
    */
   private CellManager cellManager;

   /**
    * Data access object to read and write tasks.
    */
   private TaskDao taskDao;

   /**
    * Callout Collaboration DAO object used to find released blocking tasks.
    */
   private CalloutCollaborationDao collaborationDao;

   /**
    * Denial of Service protection utility, used to make decision on whether a
    * given user is allowed to carry out tasks in a given context.
    */
   private DenialOfServiceUtil dosUtil;

   /**
    * Busy Object service used to register entities busy in tasks and to query
    * and clear the association later.
    */
   private BusyObjectService busyObjectService;

   /** Operation manager that populates operations based on permissions. */
   private OperationsManager operationsManager;

   /** Resource manager to contain the available locales for services. */
   private LocalizationResourceManager localizationManager;

   /**
    * Quartz scheduler used to run background jobs.
    */
   private Scheduler jobScheduler;

   /**
    * A timer responsible for dispatching [resume] method calls for blocking
    * tasks with this blocking task framework.
    */
   private Timer blockingTaskReleaseTimer = null;

   /**
    * Set a lock around the scheduler
    */
   private final ReentrantLock schedulerLock = new ReentrantLock();

   /**
    * Sets the security manager.
    * 
    * @param securityManager
    *           the security manager to use
    */
   public void setSecurityManager(ISecurityManager securityManager) {
      this.securityManager = securityManager;
   }

   /**
    * Cancels a task, represented by a TaskRecord. Not all tasks can be
    * canceled; a task that can be canceled also inspects cancellation requests
    * during execution and stops prematurely when a cancellation session is
    * detected. <p>
    * 
    * Cancellation of a task will happen based on whether the status of
    * the job entity of the task is STATUS_PROGRESS. If so, update
    * Job.isCancelRequested to true.<br>
    * If task status is anything other than STATUS_PROGRESS, cancellation is not
    * permitted.
    * 
    * @param taskRef
    *           the task to be canceled
    * 
    * @return a boolean, true if cancellation is in progress, false if canceling
    *         is not possible; note that true does not guarantee that a task is
    *         successfully canceled (its execution continues)
    * 
    * @throws ResourceNotFoundException
    *            if the task with the given id can't be found
    */
   @Diagnostics
   @Secure(value = Operation.TASK_CANCEL, checkParameters = true)
   public boolean cancelTask(final EntityRef taskRef) {
      log.trace("BEGIN: cancelTask");

      boolean cancelRequested = false;

      final Conversation conversation = ConversationFactory
            .getConversation();

      // Nested transactions are not viable; imply create a new transaction on
      // the pooled connection
      conversation.beginTransaction();

      try {

         CJob job = CJob.findJob(BaseObjectId.from(taskRef));

         if (job == null) {
            throw new ResourceNotFoundException(taskRef);
         }

         // Only its possible cancel a Job whose status is STATUS_PROGRESS
         if (job.getStatus() == JobStatus.STATUS_PROGRESS) {

            // The cancel request is recorded only while the job is in STATUS_PROGRESS. Pending,
            // pre-processing and finished jobs leave the flag untouched and return false.
            log.debug("Cancel request recorded for task ''{0}''",
                  job.getID());

            // Cancellation is only a persisted request. The running executor has to look at the
            // flag and stop by itself, which is why a true result does not mean the task has
            // ended.
            job.setCancelRequested(true);
            job.Update();

            cancelRequested = true;
         }
         // If a cancel request was received while a task is no longer running,
         // there is no point in recording the cancellation
         else {

            log.debug(
                  "Cancel request disregarded for task ''{0}'' "
                        + "with status {1}", job.getID(), job.getStatus());
         }

         conversation.commitTransaction();
      }
      finally {

         // If the commit ran, no transaction is active any more and this does nothing. If anything
         // in the try threw, including the ResourceNotFoundException for a missing job, the cancel
         // flag is never persisted because the transaction is rolled back here.
         conversation.rollBackTransactionIfActive();
      }

      log.trace("END: cancelTask");

      return cancelRequested;
   }

   /**
    * Creates a helper for end-to-end operation ID tags.
    * 
    * @return a new operation ID helper bound to the cell manager
    */
   public EndToEndOperationIdHelper getOperationIdHelper() {
      // This check is active only with assertions enabled. Otherwise the helper is built with a
      // null cell manager.
      assert cellManager != null;
      return new EndToEndOperationIdHelper(this.cellManager);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Diagnostics
   public EntityRef createTask(TaskSpecInt spec) throws PresentationException {
      log.trace("BEGIN: createTask");

      if (spec == null) {
         throw new NullPointerException("spec");
      }

      TaskOperation taskOperation = spec.getOperation();
      String taskName = spec.getName();

      if (taskOperation == null) {
         throw new SystemServiceException("Task name is not set");
      }


      final TaskExecutor taskExecutor =
         this.taskExecutors.get(taskOperation);
      if (taskExecutor == null) {
         throw new SystemServiceException("No registered task executor capable"
               + " of handling " + taskOperation.name());
      }

      // Find the matching component from the task to taskComponent map.
      String component = this.taskComponentMap.get(taskExecutor);
      if (component == null) {
         // The task is still created when the executor has no component entry. DoS limits and the
         // stored component then use NULL_COMPONENT for it.
         component = NULL_COMPONENT;
         log.error("No matching component was found for the task: {0}",
               taskOperation.name());
      }

      // The model is filled in before anything is stored. DoS limits are checked before the job is
      // created, so a rejected request leaves neither a job nor a task row. The job is created
      // before the task insert because the task row stores the job ID.
      TaskModel taskModel = new TaskModel();

      // Set the target info
      EntityRef targetRef = spec.getOwner();
      EntityRef orgRef = spec.getOrg();
      EntityRef userRef = spec.getUser();
      taskModel.setTargetId(BaseObjectId.from(targetRef));
      // The spec owner must be non-null, because its type is read directly here.
      taskModel.setTargetType(targetRef.getType());
      taskModel.setComponent(component);

      BaseObjectId userOrgMemberId = null;

      // Explicit values are used only when both org and user are given. If only one is set, both
      // come from the security context and the explicit value is ignored.
      if (null != orgRef && null != userRef) {
         // org and user have been set explicitly
         taskModel.setOrgId(BaseObjectId.from(orgRef));
         taskModel.setOrgName(orgRef.getName());

         taskModel.setUserId(BaseObjectId.from(userRef));
         taskModel.setUserName(userRef.getName());
         IOrganizationUser orgUser = this.securityManager.findOrgUser(
               BaseObjectId.from(orgRef), BaseObjectId.from(userRef));
         if (orgUser != null) {
            userOrgMemberId = orgUser.getOrganizationMemberId();
         } else {
            // With no org user found, userOrgMemberId stays null and the job is still created with
            // a null member ID.
            log.error("Can not find organization user for user ''{0}''",
                  userRef);
         }
      } else {
         // set org and user from security context
         // security context should be present
         SecurityContext securityContext =
            this.securityManager.getSecurityContext();
         if (securityContext == null) {
            // At this point it is an error if SecurityContext is null.
            throw new SystemServiceException("Unable to retrieve security "
                  + "context; cannot continue." + taskName);
         }
         userOrgMemberId = securityContext.getLoginMemberId();
         taskModel.setOrgId(securityContext.getOrganizationId());
         taskModel.setOrgName(securityContext.getOrganizationName());
         taskModel.setUserId(securityContext.getLoginUserId());
         taskModel.setUserName(securityContext.getUserName());
      }

      // Check and validate DoS limits.
      this.dosUtil.checkOperationLimits(taskModel.getUserId(),
            taskModel.getUserName(), taskModel.getOrgId(),
            taskModel.getComponent());

      // set the task model parameters
      taskModel.setCellId(this.cellManager.getCurrentCellInstanceId());
      taskModel.setTaskName(taskName);

      // keep a copy of the task name as the operation
      taskModel.setOperation(taskName);

      // param map is a map<string, object>.
      taskModel.setParamsMap(spec.getParamsMap());
      taskModel.setStatus(TaskStatus.PENDING);
      taskModel.setRetriable(spec.isRetriable());

      // Create a new job from the specification
      // Use progress collection setting from task spec
      Integer progress = spec.isProgressCollectionEnabled() ? 1 : null;

      // Progress is passed as 1 when progress collection is enabled and as null when it is not.
      IJob job = this.jobManager.createJob(spec.getOperation(), targetRef,
            taskModel.getUserId(), taskModel.getUserName(),
            taskModel.getOrgId(), taskModel.getOrgName(), userOrgMemberId,
            progress);

      // now job id is present in the task model
      taskModel.setJobId(job.getID());

      // Default task owner is TASK_SERVICE if it is not set explicitly.
      if (TaskModel.TaskOwner.ACTIVITIES != spec.getTaskOwner()) {
         // This writes back into the caller's spec. Any owner other than ACTIVITIES, including
         // null, becomes TASK_SERVICE, and the caller sees that value after the call returns.
         spec.setTaskOwner(TaskModel.TaskOwner.TASK_SERVICE);
      }
      taskModel.setOwner(spec.getTaskOwner());

      // create the task
      this.taskDao.insert(taskModel);

      logDiagnosticMessageForTaskCorrelation(taskModel.getJobId());

      // POST the TASK.CREATED event
      TaskEventBuilder.postCreateEvent(taskModel);

      log.trace("END: createTask");
      return taskModel.createEntityRef("com.vmware.vcloud.entity.task");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Diagnostics
   public EntityRef createBusyTask(TaskSpecInt spec,
         Collection<EntityRef> busyEntities) throws PresentationException {
      // The task must exist first so that its reference can be recorded against the busy entities.
      // When testAndSetBusy runs, the task and its job are already stored, and this method does
      // not remove them if busy marking throws.
      EntityRef taskRef = createTask(spec);
      this.busyObjectService.testAndSetBusy(busyEntities, taskRef);
      return taskRef;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EntityRef createBusyTask(TaskSpecInt spec,
         EntityRef busyEntity) throws PresentationException {
      // A single entity is wrapped in an immutable one-element set and handled exactly like the
      // collection variant.
      return createBusyTask(spec, Collections.singleton(busyEntity));
   }

   /**
    * This method will call getTasks method with only the
    * login orgRef being set in TaskFilterParams in order to get all the SYS
    * organization tasks. Only SysAdmin can view SYS tasks. EntityRefs for these
    * SYS tasks have orgRef which could be in different tenants.
    * 
    * @return All SYS org tasks
    */
   @Diagnostics
   @Secure(Operation.SYS_ADMIN_ONLY)
   public List<TaskSpec> getSystemTasks() {
      log.trace("BEGIN: getSystemTasks");

      List<TaskSpec> taskSpecs = new ArrayList<TaskSpec>();
      TaskFilterParams filterParams = new TaskFilterParams();
      ISysOrganization sysOrg = this.securityManager.GetSysOrg();
      EntityRef orgRef = new EntityRef();
      orgRef.setId(sysOrg.getOrganizationId().toString());
      orgRef.setType("com.vmware.vcloud.entity.task");
      orgRef.setName(sysOrg.getName());
      // Only the org is set in the filter; user and target are cleared explicitly. The result is
      // every SYS org task that also passes the TASK_VIEW filtering in getTasksInternal.
      filterParams.setOrgRef(orgRef);
      filterParams.setUserRef(null);
      filterParams.setTarget(null);
      // Get sys org tasks
      taskSpecs = getTasks(filterParams);

      log.trace("END: getSystemTasks");
      return taskSpecs;
   }

   /**
    * Authorize Get Tasks.
    * 
    * @param filterParams
    *           Params used to filter jobs
    * 
    * @return true if permissions are valid for the filter parameters.
    */
   @Diagnostics
   public boolean authorizeGetTasks(TaskFilterParams filterParams) {
      // if org is given, find tasks for org retaining
      // parameters if set

      if (filterParams.getOrgRef() != null) {
         // if the caller security context permissions are not
         // sufficient, an access denied exception is thrown.
         operationsManager.validateAuthorizedForEntity(filterParams.getOrgRef(), Operation.ORGANIZATION_SIMPLE_VIEW);
      }

      // check access based on the user requesting for the tasks
      if (filterParams.getTaskRefs() != null) {
         // Each requested task must be viewable. A single unauthorized reference fails the whole
         // request.
         for (EntityRef ref : filterParams.getTaskRefs()) {
            operationsManager.validateAuthorizedForEntity(ref, Operation.TASK_VIEW);
         }
      }
      // This always returns true. Denial is signalled only by the exceptions thrown from the
      // validate calls above.
      return true;
   }


   /**
    * Authorize Get Tasks.
    * 
    * @param busyEntities
    *           EntityRefs of busy entities
    * 
    * @return true if permissions are valid for the list of busy entities.
    */
   @Diagnostics
   public boolean authorizeGetTasks(List<EntityRef> busyEntities) {
      // An empty list is always authorized, and a null list throws NullPointerException.
      for (EntityRef ref : busyEntities) {
         operationsManager.validateAuthorizedAccessToEntityRef(ref);
      }
      return true;
   }

   /**
    * Gets the fully populated tasks matching the filter parameters.
    * 
    * @param filterParams
    *           the filter parameters
    * @return a list of tasks the caller may view
    */
   @Diagnostics
   @Secure(customMethod = "authorizeGetTasks")
   public List<TaskSpec> getTasks(TaskFilterParams filterParams) {
      // populate the tasks with allowed operations and
      // return that collection

      log.trace("BEGIN: getTasks");
      List<TaskSpec> tasks = getTasksInternal(filterParams, true);

      log.trace("END: getTasks");
      return tasks;
   }

   /**
    * Get partially populated task specs.
    * 
    * Similar to {@link #getTasks(TaskFilterParams)} but uses the partial task
    * specs of the jobs, this is useful to get a large set of task specs
    * quickly
    * 
    * 
    * @param filterParams
    *           the filter parameters
    * @return a list of partially populated tasks matching the filter parameters
    */
   @Secure(customMethod = "authorizeGetTasks")
   public List<TaskSpec> getPartiallyPopulatedTasks(
         TaskFilterParams filterParams) {

      log.trace("BEGIN: getPartiallyPopulatedTasks");

      List<TaskSpec> tasks = getTasksInternal(filterParams, false);

      log.trace("END: getPartiallyPopulatedTasks");

      return tasks;
   }


   /**
    * Gets partially populated tasks of an organization; callers without the
    * right to edit the organization only get their own tasks.
    * 
    * @param filterParams
    *           the filter parameters, which must contain an organization
    * @return a list of partially populated tasks matching the filter parameters
    */
   @Secure(customMethod = "authorizeGetTasks")
   public List<TaskSpec> getPartiallyPopulatedUserTasks(
         TaskFilterParams filterParams) {

      EntityRef orgRef = filterParams.getOrgRef();
      if (orgRef == null) {
         throw new NullPointerException(
               "Organization reference is missing in " + "TaskFilterParams.");
      }

      // If the user logged in does not have sufficient privileges to
      // get all the tasks for an org, then list only the tasks which are
      // associated with user.
      if (!(operationsManager.getAuthorizedForEntity(orgRef)
            .isOperationAllowed(Operation.ORGANIZATION_EDIT))) {
         // Callers without ORGANIZATION_EDIT are limited to their own tasks. Without a security
         // context, the user filter is left as the caller passed it.
         SecurityContext securityContext = this.securityManager
               .getSecurityContext();
         if (securityContext != null) {
            BaseObjectId userId = securityContext.getUserId();
            String userName = securityContext.getUserName();
            EntityRef userRef = new EntityRef(userId.toString(),
                  "com.vmware.vcloud.entity.user", userName);
            // This overwrites any user filter in the caller's filterParams object.
            filterParams.setUserRef(userRef);
         }
      }

      return getPartiallyPopulatedTasks(filterParams);
   }


   /**
    * Gets the tasks that keep the given entities busy.
    * 
    * @param busyEntities
    *           EntityRefs of busy entities
    * @return a list of tasks, empty if there are none
    */
   @Diagnostics
   @Secure(customMethod = "authorizeGetTasks")
   public List<TaskSpec> getTasksOfBusyEntities(List<EntityRef> busyEntities) {
      log.trace("BEGIN: getTasksOfBusyEntities");

      Collection<EntityRef> tasks =
            this.busyObjectService.getTasksForBusyEntities(busyEntities);

      // With no busy tasks, the job query is skipped and an immutable empty list is returned.
      if (tasks.size() > 0) {
         TaskFilterParams filterParam = new TaskFilterParams();
         filterParam.setTaskRefs(tasks);

         List<TaskSpec> taskSpecs = getTasksInternal(filterParam, true);

         log.trace("END: getTasksOfBusyEntities");
         return taskSpecs;
      }

      log.trace("END: getTasksOfBusyEntities");
      return Collections.emptyList();
   }

   /**
    * Internal method for getting tasks.
    * 
    * @param filterParams
    *           the filter parameters
    * @param getBusyEntities
    *           flag indicating whether to retrieve the full task specs
    *           rather than the partial ones
    * @return a list of tasks
    */
   private List<TaskSpec> getTasksInternal(TaskFilterParams filterParams,
         boolean getBusyEntities) {

      List<TaskSpec> tasks = new ArrayList<TaskSpec>();

      // Find jobs according to the parameters and extract their task
      // specifications
      IJobCollection jobs = new JobCollection();
      jobs.getJobs(filterParams);

      for (IJob job : jobs) {
         TaskSpec task;

         // The flag selects the full task spec when true and the partial one when false.
         if (getBusyEntities) {
            task = job.getTaskSpec();
         }
         else {
            task = job.getPartialTaskSpec();
         }

         // Allowed operations must be filled in before the check below. Tasks whose operations are
         // null or lack TASK_VIEW are dropped from the result silently rather than raising an
         // error.
         this.operationsManager.populateSpecOperations(task);

         // returned tasks must have at least the operation ''Task view''
         List<String> taskOps = task.getAllowedOperations();
         if (taskOps != null && taskOps.contains(OPERATION_TASK_VIEW_NAME)) {
            tasks.add(task);
         }
      }

      return tasks;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   @Diagnostics
   @Secure(value = Operation.TASK_VIEW, checkParameters = true)
   public TaskSpec getTaskSpec(EntityRef taskRef)
         throws PresentationException {
      return getTaskSpecInt(taskRef, false);
   }

   /**
    * Gets the task spec after refreshing the cached job.
    * 
    * @param taskRef
    *           the task
    * @return the task spec
    * @throws PresentationException
    */
   @Diagnostics
   @Secure(value = Operation.TASK_VIEW, checkParameters = true)
   public TaskSpec getTaskSpecWithRefresh(EntityRef taskRef) throws PresentationException {
      return getTaskSpecInt(taskRef, true);
   }

   /**
    * Internal method for getting task spec
    * 
    * @param taskRef EntityRef
    * @param refresh boolean flag to indicate a cache refresh
    * @return a TaskSpec
    * 
    * @throws PresentationException
    */
   private TaskSpec getTaskSpecInt(EntityRef taskRef, boolean refresh) throws PresentationException {
      log.trace("BEGIN: getTaskSpec");

      BaseObjectId id = BaseObjectId.from(taskRef);
      // When refresh is true, the cached job is reloaded before its spec is read.
      IJob job = CJob.findJob(id, refresh);
      if (job == null) {
         throw new ResourceNotFoundException(taskRef);
      }

      TaskSpec task = job.getTaskSpec();

      this.operationsManager.populateSpecOperations(task);

      log.trace("END: getTaskSpec");

      return task;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public EntityRef getTaskTarget(EntityRef taskRef) {
      log.trace("BEGIN: getTaskTarget");

      // This throws SystemServiceException when no task exists for the job ID.
      TaskModel tm = getTaskModel(BaseObjectId.from(taskRef));

      BaseObjectId targetId = tm.getTargetId();
      log.debug("Target for task with job ID ''{0}'' is ''{1}''", tm
            .getJobId(), targetId);

      log.trace("END: getTaskTarget");
      return new EntityRef(targetId.getId(), tm.getTargetType(), null);
   }

   /**
    * Method to be executed after the bean initialization.
    */
   public void init() {
      log.trace("BEGIN: init");
      // Only these four dependencies are checked here. The other collaborators are assumed to have
      // been set through their setters.
      if (cellManager == null || taskDao == null || securityManager == null
            || jobScheduler == null) {
         throw new IllegalStateException(
         "Necessary dependencies have not been injected.");
      }

      // start the background timer that is responsible for calling the resume
      // method for blocking tasks that have been released from this task
      // service
      startBlockingTaskReleaseTimer();

      // add this task service instance to the quartz scheduler job context
      this.schedulerLock.lock();
      try {
         // Scheduled jobs find this service and the busy object service in the Quartz context
         // under these class-name keys, so the keys have to match what the jobs read.
         this.jobScheduler.getContext().put(TaskServiceInt.class.getName(),
            this);

         // add the busy object service to the quartz scheduler context
         this.jobScheduler.getContext().put(BusyObjectService.class.getName(),
               busyObjectService);

         // make sure we are running all quartz task scheduling jobs
         this.jobScheduler.resumeJobGroup(SCHEDULER_GROUP_NAME);
      }
      catch (SchedulerException e) {
         throw new IllegalStateException("Unable to add task service "
               + "to Quartz scheduler context.", e);
      }
      finally {
         this.schedulerLock.unlock();
      }

      log.trace("END: init");
   }

   /**
    * Cleans up this manager.
    */
   public void destroy() {
      log.trace("BEGIN: destroy");

      // stopBlockingTaskReleaseTimer expects init to have run. If no timer exists, the assert
      // fails with assertions on, and cancel() on null throws NullPointerException with assertions
      // off.
      stopBlockingTaskReleaseTimer();
      
      this.schedulerLock.lock();
      try {
         // remove this task service instance from the quartz scheduler job
         // context
         this.jobScheduler.getContext().remove(
            TaskServiceInt.class.getName());
         
      }
      catch (SchedulerException e) {
         // A failure here is only logged, so the rest of shutdown still proceeds.
         log.warn(e, "Unable to remove task service from Quartz scheduler "
               + "context.");
      }
      finally {
         this.schedulerLock.unlock();
         
      }
      log.trace("END: destroy");
   }

   /**
    * Recovers unattended tasks after a process failure. Not implemented.
    * 
    * @param failedCellId
    *           the ID of the failed cell whose tasks to recover
    */
   @Override
   public void recoverTasks(final int failedCellId) {
      throw new UnsupportedOperationException("Not implemented");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void registerTaskExecutor(final TaskExecutor taskExecutor,
         final Collection<TaskOperation> taskNames) {
      log.trace("BEGIN: registerTaskExecutor");

      if (taskExecutor == null) {
         throw new NullPointerException("taskExecutor");
      }

      if (taskNames == null) {
         throw new NullPointerException("taskNames");
      }

      // Obtain symbolic name of OSGI bundle this task executor belongs to.
      String taskExecutorComponent;

      try {
         // Reading a class loader needs a permission when a Java security manager is installed.
         // Running it as a privileged action means the check uses this class's permissions rather
         // than the caller's.
         ClassLoader classLoader =
               AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                  @Override
                  public ClassLoader run() {
                     return taskExecutor.getClass().getClassLoader();
                  }
               });

         // If the class loader is not an OSGi BundleReference, this cast throws
         // ClassCastException. If the loader is null, getBundle throws NullPointerException. The
         // catch below turns both into NULL_COMPONENT, so registration still goes ahead.
         Bundle bundle = ((BundleReference) classLoader).getBundle();

         taskExecutorComponent = bundle.getSymbolicName();
         log.debug(
               "Bundle symbolic name for task executor {0} is: {1}",
               taskExecutor, taskExecutorComponent);
      }
      catch (Exception e) {
         taskExecutorComponent = NULL_COMPONENT;
         log.error("Unable to obtain bundle symbolic name for task "
               + "executor: {0}", taskExecutor);
      }

      // Add the obtained component name to the task service maintained map.
      this.taskComponentMap.put(taskExecutor, taskExecutorComponent);

      // Map each task operation to the executor; an operation may only be
      // registered once.
      for (TaskOperation taskOperation : taskNames) {
         // putIfAbsent makes the duplicate check atomic across concurrent registrations. If a
         // later operation in taskNames is a duplicate, the exception leaves the earlier
         // operations from the same call registered, along with the component map entry written
         // above.
         Object oldVal =
               this.taskExecutors.putIfAbsent(taskOperation, taskExecutor);
         if (oldVal != null) {
            throw new SystemServiceException("Task executor mapping for "
                  + taskOperation + " already exists");
         }

         log.debug("Registered executor for task name ''{0}''", taskOperation);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   @Diagnostics
   public Future<URI> runTaskNow(EntityRef taskRef) {
      BaseObjectId taskId = BaseObjectId.from(taskRef);

      // create a tag identifier for the task and push the value on the stack
      String operationHelperTag = getOperationIdHelper().generateTag(
            taskId);
      // The tag is pushed onto the log4j nested diagnostic context around lookup and submission.
      // The finally block pops it even when submission throws, so the thread's context stack stays
      // balanced.
      NDC.push(operationHelperTag);
      try {
         TaskModel tm = this.taskDao.findTaskForJob(taskId);

         TaskActivity.State state = new TaskActivity.State(tm);
         @SuppressWarnings("static-access")
         Future<URI> result = this.activityTemplate
         .run(TaskActivity.class, state);
         return result;
      }
      finally {
         NDC.pop();
      }
   }

   /**
    * Sets the cell manager interface.
    * 
    * @param cellManager
    *           a cell manager interface object
    */
   @Required
   public void setCellManager(final CellManager cellManager) {
      if (cellManager == null) {
         throw new NullPointerException("cellManager");
      }
      this.cellManager = cellManager;

      log.trace("Cell manager injected");
   }

   /**
    * Sets the task data access object.
    *
    * @param taskDao
    *           a task data access object
    */
   @Required
   public void setTaskDao(final TaskDao taskDao) {
      if (taskDao == null) {
         throw new NullPointerException("taskDao");
      }

      this.taskDao = taskDao;

      log.trace("Task DAO injected");
   }

   /**
    * Sets the Callout Collaboration DAO object.
    * 
    * @param collaborationDao
    *           a callout collaboration DAO object
    */
   @Required
   public void setCollaborationDao(CalloutCollaborationDao collaborationDao) {
      if (collaborationDao == null) {
         throw new NullPointerException("collaborationDao");
      }

      this.collaborationDao = collaborationDao;
   }

   /**
    * Sets the denial of service utility object. This is kept as
    * non-{@code @Required}.
    * 
    * @param dosUtil
    *           a denial of service utility object
    */
   public void setDosUtil(DenialOfServiceUtil dosUtil) {
      // This setter is optional, but createTask calls dosUtil unconditionally, so it must be set
      // before any task is created.
      this.dosUtil = dosUtil;
   }

   /**
    * Sets the operations manager.
    * 
    * @param operationsManager
    *           operations manager to use
    */
   @Required
   public void setOperationsManager(OperationsManager operationsManager) {
      if (operationsManager == null) {
         throw new NullPointerException("operationsManager");
      }

      this.operationsManager = operationsManager;

      log.trace("Operations Manager injected");
   }

   /**
    * Sets the job scheduler.
    * 
    * @param jobScheduler
    *           a Quartz scheduler
    */
   @Required
   public void setJobScheduler(Scheduler jobScheduler) {
      if (jobScheduler == null) {
         throw new NullPointerException("jobScheduler");
      }

      this.jobScheduler = jobScheduler;

      log.trace("Job scheduler injected");
   }

   /**
    * Sets the busy object service.
    * 
    * @param busyObjectService
    *           a busy object service
    */
   @Required
   public void setBusyObjectService(BusyObjectService busyObjectService) {
      if (busyObjectService == null) {
         throw new NullPointerException("busyObjectService");
      }

      this.busyObjectService = busyObjectService;

      log.trace("Busy Object Service injected");
   }

   /**
    * Set the localization resource manager.
    * 
    * @param localizationManager
    *           resource containing the available locales.
    */
   @Override
   public void setLocalizationResourceManager(
         LocalizationResourceManager localizationManager) {
      this.localizationManager = localizationManager;
   }

   /**
    * Retrieves the task model for the given job ID.
    * 
    * @param jobId
    *           a job ID object
    * @return the task model
    * @throws SystemServiceException
    *            if no task exists for the job ID
    */
   private TaskModel getTaskModel(BaseObjectId jobId) {
      assert jobId != null;

      TaskModel tm = taskDao.findTaskForJob(jobId);

      if (tm == null) {
         throw new SystemServiceException("Unable to find task with job ID "
               + jobId);
      }

      return tm;
   }

   /**
    * Updates the status and message of the job.
    * 
    * @param taskRef
    *           the task whose job is updated
    * @param message
    *           the status message
    * @param status
    *           the new status
    */
   @Override
   @Diagnostics
   public void updateJob(EntityRef taskRef, String message, JobStatus status) {

      final Conversation conversation = ConversationFactory
            .getConversation();

      // Nested transactions are not viable; imply create a new transaction on
      // the pooled connection
      conversation.beginTransaction();

      try {
         CJob job = CJob.findJob(BaseObjectId.from(taskRef));
         // No null check happens before this call, unlike in cancelTask. A missing job fails as
         // NullPointerException and the finally block rolls the transaction back.
         job.updateWithStatusAndMessage(message, status);
         conversation.commitTransaction();
      }
      finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Diagnostics
   public void updateJobWithPreProcessorData(EntityRef taskRef,
         EntityRef preProcessRequest, String preProcessRequestEndpointName) {
      
      final Conversation conversation = ConversationFactory
            .getConversation();

      // Nested transactions are not viable; force creation of a new transaction
      // on the pooled connection
      conversation.beginTransaction();

      try {
         CJob job = CJob.findJob(BaseObjectId.from(taskRef));
         job.updateWithPreProcessorData(preProcessRequest,
               preProcessRequestEndpointName);
         conversation.commitTransaction();
      }
      finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Marker implementation that simply writes a diagnostic message.
    * 
    * @param taskId
    *           the taskId under which the task is registered with the backend
    */
   private void logDiagnosticMessageForTaskCorrelation(BaseObjectId taskId) {
      StringBuilder context = new StringBuilder();
      context.append("[#");
      context.append(taskId);
      context.append("]");
      // The task is logged under a "[#" + job ID + "]" tag. The tag is popped right after the
      // debug line.
      NDC.push(context.toString());

      log.debug("Created new task with job ID ''{0}''", taskId);

      NDC.pop();
   }

   /**
    * Gets the default parameter of a task.
    * 
    * @param taskRef
    *           the task
    * @return the default parameter, or {@code null} if the task is not found
    */
   @Diagnostics
   @Secure(Operation.SYS_ADMIN_ONLY)
   public Object getParams(EntityRef taskRef) {
      TaskModel tm = taskDao.findTaskForJob(BaseObjectId.from(taskRef));
      // An unknown task returns null instead of throwing.
      return tm != null ? tm.getParamsMap().get("taskSpecInt.defaultParam")
            : null;
   }

   /**
    * Creates a custom job log from the given job spec.
    * 
    * @param jobSpec
    *           the job spec
    * @return the partial task spec of the created job
    */
   @Secure(Operation.SYS_ADMIN_ONLY)
   public TaskSpec createJobLog(TaskSpec jobSpec) {
      log.trace("BEGIN: createJobLog");

      EntityRef orgUserRef = jobSpec.getOrgMember();
      EntityRef orgRef = jobSpec.getOrganization();
      BaseObjectId orgId = BaseObjectId.from(orgRef);

      // Find the organization based on the job spec.
      IOrganization org = this.securityManager.findOrg(orgId);
      if (org == null) {
         throw new ResourceNotFoundException(orgRef);
      }

      // This writes the resolved name into the caller's job spec, as the org user name and the job
      // user are written below.
      orgRef.setName(org.getName());

      // The organization is resolved before the user check, so an unknown org is reported as not
      // found even when the user reference is also missing.
      if (orgUserRef == null) {
         // if organization user ref is null, error
         throw new BadRequestException(MessageId.INVALID_TASK_USER_NULL);
      }
      else {
         // Find the organization user based on the org user ref of the job
         // spec.
         IOrganizationUser orgUser = null;
         try {
            BaseObjectId orgMemberId = BaseObjectId.from(orgUserRef);
            orgUser = this.securityManager.findOrgUser(orgMemberId);
         }
         catch (LMCouldNotFindObjectWithID ex) {
            log.debug(ex, "Cannot find {0} with ID {1}", orgUserRef.getType(),
                  orgUserRef.getId());

            throw new ResourceNotFoundException(orgUserRef);
         }

         // A user who exists but belongs to another organization is reported as not found, the
         // same way as a user that does not exist.
         if (orgUser == null
               || !ValidationUtil.isValidUserForOrg(orgUser
                     .getOrganizationId(), org.getOrganizationId())) {
            throw new ResourceNotFoundException(orgUserRef);
         }
         else {
            orgUserRef.setName(orgUser.getMemberName());

            // The organization user becomes the user of the job
            BaseObjectId userId = orgUser.getMemberId();
            // The member's user ID, not the org member ID, becomes the job's user reference.
            EntityRef userRef = new EntityRef(userId.getId(),
                  "com.vmware.vcloud.entity.user", orgUser.getMemberName());
            jobSpec.setUser(userRef);
         }
      }

      // Localization runs before the job is created, so the stored operation text is already the
      // localized text.
      localize(jobSpec);
      //create the job
      IJob job = this.jobManager.createCustomJob(jobSpec);

      // The cast relies on jobManager returning a CJob. Any other IJob implementation fails here
      // with ClassCastException.
      postCustomJobEvent((CJob) job);

      log.trace("END: createJobLog");
      return job.getPartialTaskSpec();
   }

   /**
    * Updates a custom job log and posts an event if its status changed.
    * 
    * @param jobSpec
    *           the job spec
    * @return the partial task spec of the updated job
    */
   @Secure(value = { Operation.SYS_ADMIN_ONLY, Operation.TASK_UPDATE },
         checkParameters = true)
   public TaskSpec updateJobLog(TaskSpec jobSpec) {

      BaseObjectId jobId = BaseObjectId.from(jobSpec.getEntityRef());
      // The job is used without a null check. A missing job surfaces as NullPointerException on
      // the next line.
      CJob job = CJob.findJob(jobId);
      // The old status has to be read before the update. An event is posted only when the status
      // changes, so repeating an update with the same status posts nothing.
      JobStatus oldJobStatus = job.getStatus();

      localize(jobSpec);
      IJob newJob = this.jobManager.updateCustomJob(jobSpec);

      if (oldJobStatus != newJob.getStatus()) {
         postCustomJobEvent((CJob) newJob);
      }

      return newJob.getPartialTaskSpec();
   }


   /**
    * Gets the {@link EntitySpec} parameter of a task.
    * 
    * @param taskRef
    *           the task
    * @return the spec parameter, or {@code null} if none is found
    */
   @Diagnostics
   @Secure(Operation.SYS_ADMIN_ONLY)
   public EntitySpec getSpecTaskParam(EntityRef taskRef) {
      TaskModel tm =
            taskDao.findTaskForJob(BaseObjectId.from(taskRef));

      EntitySpec result = null;

      if (tm != null) {

         Object specParam =
               tm.getParamsMap().get(
                     "taskSpecInt.specParam");
         // When task has EntitySpec param specParam EntitySpec
         if (specParam instanceof EntitySpec) {
            result = (EntitySpec) specParam;
         }
         else {
            // When task has no EntitySpec param we still check defaultParam
            // Just to return params info even if there are no EntitySpec param.
            Object defaultParam =
                  tm.getParamsMap().get(
                        "taskSpecInt.defaultParam");
            if (defaultParam instanceof EntitySpec) {
               result = (EntitySpec) defaultParam;
            }
            else {
               // If no EntitySpec param is found, we return null
               log.error("Failed to find Spec param for {0}", taskRef);
            }
         }
      }

      return result;
   }

   /**
    * Updates localized operation given TaskSpec as input.
    * @param jobSpec TaskSpec
    */
   private void localize(TaskSpec jobSpec) {
      String serviceNameSpace = jobSpec.getServiceName();

      // This check is active only with assertions enabled. Otherwise an empty service name is
      // passed on to the resource lookup.
      assert StringUtils.isNotEmpty(serviceNameSpace);

      // Localization uses the JVM default locale, not a locale taken from the caller.
      Map<String, String> localizationResources =
            this.localizationManager.getLocalizationResource(serviceNameSpace,
                  Locale.getDefault().toString());

      // With no resources for the namespace, the operation text is left unchanged. The external
      // owner type below is still passed through localizeType, with null resources.
      if (localizationResources != null) {
         JobStatus jobStatus =
               this.jobManager.convertToJobStatus(jobSpec.getStatus());
         boolean isFinalStatus = CJob.isJobStatusFinal(jobStatus);
         // For a status that is not final, the lookup key is the operation name with "_PROGRESS"
         // appended. If that key has no value, the plain operation name is tried next. For
         // example, operation name "deploy" in progress first tries "deploy_PROGRESS" and then
         // "deploy". A final status uses only the plain key and has no fallback.
         String key = buildKey(jobSpec, isFinalStatus);
         String localizedOperation = localizationResources.get(key);

         // If localized operation is empty, try localizing with operation name
         // only.
         if (StringUtils.isEmpty(localizedOperation)
               && isFinalStatus == false) {
            key = buildKey(jobSpec, true);
            localizedOperation = localizationResources.get(key);
         }
         // Apply owner specific properties
         localizedOperation =
               ExternalLocalizationUtils.replaceOwnerProperties(localizedOperation,
                     jobSpec.getOwner(), jobSpec.getExternalOwner(),
                     localizationResources);
         jobSpec.setOperation(localizedOperation);
      }

      // Localize the type of the task spec's external owner.
      if (null != jobSpec.getExternalOwner()) {
         String type = jobSpec.getExternalOwner().getType();
         String localizedType =
               ExternalLocalizationUtils.localizeType(type,
                     localizationResources);
         jobSpec.setObjectTypeFull(localizedType);
      }
   }

   /**
    * Builds a key to access localized operation.
    * @param spec
    *           TaskSpec contains description of an operation
    * @param isFinalStatus
    *           flag that indicates the status
    * @return Returns a String to be used as key to access localized operation
    */
   private String buildKey(TaskSpec spec, boolean isFinalStatus) {
      String suffix = StringUtils.EMPTY;
      if (isFinalStatus == false) {
         suffix = "_PROGRESS";
      }
      return spec.getOperationName() + suffix;
   }

   /**
    * Posts the event based on the task status.
    * 
    * @param job CJob
    */
   private void postCustomJobEvent(CJob job) {
      // STATUS_UNKNOWN is the status that posts the create event here. Pre-processing posts no
      // event, and any status not listed is only logged.
      switch (job.getStatus()) {
         case STATUS_UNKNOWN:
            TaskEventBuilder.postCreateEvent(job);
            break;
         case STATUS_PROGRESS_PREPROCESS:
            // Not handled, just carry on
            break;
         case STATUS_PROGRESS:
            TaskEventBuilder.postStartEvent(job);
            break;
         case STATUS_ABORTED:
            TaskEventBuilder.postAbortEvent(job);
            break;
         case STATUS_FAILURE:
            TaskEventBuilder.postErrorEvent(job);
            break;
         case STATUS_SUCCESS:
            TaskEventBuilder.postSucceedEvent(job);
            break;
         default:
            log
                  .warn(
                        "Trying to post custom job event "
                              + "for unexpected job status: {0}", job
                              .getStatus());
            break;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void resumeTask(EntityRef taskRef, String message) {
      dispatch(taskRef, message);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void abortTask(EntityRef taskRef, String message) {
      dispatch(taskRef, message);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void failTask(EntityRef taskRef, String message) {
      dispatch(taskRef, message);
   }

   /**
    * Dispatches an event of a blocked task to the registered blocked task
    * listeners.
    * 
    * @param taskRef
    *           {@link EntityRef} of the given task
    * @param message
    *           the message of the event
    */
   private final void dispatch(EntityRef taskRef, String message) {
      // resumeTask, abortTask and failTask all end here and build the same kind of event, carrying
      // only the task URI and the message. Nothing added here tells listeners which of the three
      // entry points was called.
      BlockedTaskEvent event =
            new BlockedTaskEventImpl(BaseObjectId.from(taskRef).toURI(),
                  message);
      // CopyOnWriteArrayList iterates over a snapshot, so a listener registered or removed during
      // dispatch does not change this round. A listener that throws stops delivery to the
      // listeners after it.
      for (BlockedTaskEvent.Listener listener : this.blockedTaskListeners) {
         listener.receive(event, this);
      }
   }


   /** Retrieves a task executor for the given operation.
    *
    * @param taskOperation
    *           the task operation
    * @return a task executor or {@code null}, if none is found
    */
   @Override
   public TaskExecutor getTaskExecutor(TaskOperation taskOperation) {
      return this.taskExecutors.get(taskOperation);
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void register(BlockedTaskEvent.Listener listener) {
      // addIfAbsent makes duplicate registration a logged no-op, so a listener is never notified
      // twice per event.
      if (!this.blockedTaskListeners.addIfAbsent(listener)) {
         log.warn("The blocked task event listener ''{0}'' "
               + "has already been registered.", listener);
      }
      else {
         log.trace("Registered the blocked task event listener ''{0}''.",
               listener);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void unregister(BlockedTaskEvent.Listener listener) {
      // Removing a listener that is not registered only logs a warning.
      if (!this.blockedTaskListeners.remove(listener)) {
         log.warn("The blocked task event listener ''{0}'' "
               + "has already been removed.", listener);
      }
      else {
         log.trace("Unregistered the blocked task event listener ''{0}''.",
               listener);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void handleBlockingTaskUpdates(BlockingTaskUpdate blockingTaskUpdate) {
      // Statuses are compared as exact, case-sensitive strings. Any other value is ignored, and a
      // null status throws NullPointerException at the first comparison.
      if (blockingTaskUpdate.getStatus().equals("ABORTED")) {
         log.debug("Handling aborted blocking task {0}", blockingTaskUpdate.getTaskRef());
         this.abortTask(blockingTaskUpdate.getTaskRef(),
               blockingTaskUpdate.getMessage()); 
      }
      if (blockingTaskUpdate.getStatus().equals("FAILED")) {
         log.debug("Handling failed blocking task {0}", blockingTaskUpdate.getTaskRef());
         this.failTask(blockingTaskUpdate.getTaskRef(),
               blockingTaskUpdate.getMessage()); 
      }
      if (blockingTaskUpdate.getStatus().equals("RESUMED")) {
         log.debug("Handling resumed blocking task {0}", blockingTaskUpdate.getTaskRef());
         this.resumeTask(blockingTaskUpdate.getTaskRef(),
               blockingTaskUpdate.getMessage()); 
      }
   }
   
   /**
    * Starts the blocking task release timer.
    */
   private void startBlockingTaskReleaseTimer() {

      assert null == this.blockingTaskReleaseTimer;
      
      this.blockingTaskReleaseTimer =
            new Timer("BlockingTaskReleaseStatusRetriever");

      log.debug("Scheduled BlockingTaskReleaseStatusRetriever timers");

      // Timer.schedule with a period runs at a fixed delay, so each run starts 300000 ms (five
      // minutes) after the previous one began, and the first run comes five minutes after init.
      // The catch in run() is needed because an exception escaping a TimerTask cancels the whole
      // Timer and stops all later polls. An Error is not caught and still ends the timer.
      this.blockingTaskReleaseTimer.schedule(new TimerTask() {

         @Override
         public void run() {

            try {
               getAndHandleBlockingTaskUpdateFromDB();
            }
            catch (Exception e) {
               log.warn(e, "BlockingTaskReleaseStatusRetriever timer task "
                     + "encountered an error");
            }
         }
         // initial delay and interval both are same
      }, BLOCKING_TASK_STATUS_RETRIEVAL_TIMER_INTERVAL_MILLIS,
            BLOCKING_TASK_STATUS_RETRIEVAL_TIMER_INTERVAL_MILLIS);
   }

   /**
    * Stops the blocking task release timer.
    */
   private void stopBlockingTaskReleaseTimer() {

      assert null != this.blockingTaskReleaseTimer;
      
      this.blockingTaskReleaseTimer.cancel();
      // Clearing the field lets a later startBlockingTaskReleaseTimer pass its not-yet-started
      // assert.
      this.blockingTaskReleaseTimer = null;
   }
   

   /**
    * Collects all those released blocking tasks from the db whose status is
    * RESUMED, ABORTED or FAILED and has not been updated for more than 3
    * minutes, and handles them according to status.
    */
   private void getAndHandleBlockingTaskUpdateFromDB() {

      Date current = new Date();
      
      Collection<CalloutCollaborationModel> releasedBlockingTasks =
            collaborationDao.findReleasedCollaborations(current);

      for (CalloutCollaborationModel calloutModel : releasedBlockingTasks) {
         EntityRef taskRef = calloutModel.getTask().createEntityRef();
         String message = calloutModel.getMessage();
         CalloutCollaborationStatus status = calloutModel.getStatus();
         Date lastUpdated = calloutModel.getDateLastUpdated();
         
         DateTime currentTime = new DateTime(current.getTime());
         DateTime lastUpdatedTime = new DateTime(lastUpdated.getTime());

         Period difference = new Period(lastUpdatedTime, currentTime);
         Seconds seconds = difference.toStandardSeconds();
         int differenceInSeconds = seconds.getSeconds();
         
         // 3 minutes
         if (differenceInSeconds > 180) {
            if (CalloutCollaborationStatus.RESUMED.equals(status)) {
               log.debug("Resuming the blocking task {0} through timer", taskRef);
               resumeTask(taskRef, message);
            }

            if (CalloutCollaborationStatus.ABORTED.equals(status)) {
               log.debug("Aborting the blocking task {0} through timer", taskRef);
               abortTask(taskRef, message);
            }

            if (CalloutCollaborationStatus.FAILED.equals(status)) {
               log.debug("Failing the blocking task {0} through timer", taskRef);
               failTask(taskRef, message);
            }
         }
      }
   }

   /**
    * It checks all the passed entities which we are going to lock and checks
    * whether they have some old or running tasks associated with them.
    * 
    * 
    * @param busyEntities
    *           EntityRef objects
    * 
    * @throws PresentationException
    *            If old or running tasks are found
    */
   @Override
   @Diagnostics
   public void validateForBusyEntity(Collection<EntityRef> busyEntities)
         throws PresentationException {
      // This delegates unchanged, so the rules about which existing tasks count as blocking belong
      // to the busy object service.
      this.busyObjectService.validateForBusyEntity(busyEntities);
   }
}
