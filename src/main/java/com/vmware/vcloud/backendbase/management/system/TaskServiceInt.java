package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.common.model.TaskOperation;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Task service interface.
 *
 * This service deals with both task creation and task scheduling.
 *
 */
public interface TaskServiceInt {
   /**
    * The prefix combines the interface's fully qualified name, for example
    * "GLOBAL_com.vmware.vcloud.backendbase.management.system.TaskServiceInt_".
    * SCHEDULER_GROUP_NAME appends "job" to it. Renaming or moving this interface changes both
    * values.
    */
   String SCHEDULER_GROUP_PREFIX = "GLOBAL_" + TaskServiceInt.class.getName() + "_";

   /**
    * The scheduler job group, built from SCHEDULER_GROUP_PREFIX.
    */
   String SCHEDULER_GROUP_NAME = SCHEDULER_GROUP_PREFIX + "job";

   /**
    * Find incomplete tasks within the blocking interval and recover them (schedules a
    * job to execute the same).
    *
    * @param blockingTaskIntervalInMinutes
    *           - the time interval till which the blocking tasks must be recovered.
    */
   void recoverTasks(int blockingTaskIntervalInMinutes);

   /**
    * Registers task executor for the given task operation
    *
    * @param taskExecutor
    *           The task executor
    * @param operations
    *           The list of {@link TaskOperation} the task executor will handle
    */
   void registerTaskExecutor(TaskExecutor taskExecutor, Collection<TaskOperation> operations);

   /**
    * Returns executor for the task operation
    *
    * @param operation
    *           {@link TaskOperation}
    * @return {@link TaskExecutor}
    */
   TaskExecutor getTaskExecutor(TaskOperation operation);

   /**
    * Creates task.
    *
    * This method should be used when task is not dependent on any other tasks.
    *
    * @param taskSpec
    *           The task details
    * @return The {@link EntityRef} of created task
    * @throws PresentationException
    *            if the method fails to create the task.
    */
   EntityRef createTask(TaskSpecInt taskSpec) throws PresentationException;

   /**
    * Creates task for the busy entities.
    *
    * This method should be used when task is dependent on another tasks.
    *
    * @param taskSpec
    *           The task details
    * @param busyEntityRefs
    *           the busy entities the task depends on.
    * @return The {@link EntityRef} of created task
    * @throws PresentationException
    *            if the method fails to create the task.
    */
   EntityRef createBusyTask(TaskSpecInt taskSpec, Collection<EntityRef> busyEntityRefs) throws PresentationException;

   /**
    * Creates task for the busy entity. The busy entity should be checked before this call.
    *
    * This method should be used when task is dependent on another task.
    *
    * @param taskSpec
    *           The task details
    * @param taskDepOnRef
    *           the busy entity the task depends on.
    * @return The {@link EntityRef} of created task
    * @throws PresentationException
    *            if the method fails to create the task.
    */
   EntityRef createBusyTask(TaskSpecInt taskSpec, EntityRef taskDepOnRef) throws PresentationException;

   /**
    * Gets the target associated with a Task.
    *
    * @param taskRef
    *           tasks EntityRef
    * @return The target EntityRef associated with the task, returns null if the task does not exist or if the
    *         taskRef.entityUri is null.
    */
   EntityRef getTaskTarget(EntityRef taskRef);

   /**
    * Runs task now using the underlining task executor.
    *
    * @param task
    *           EntityRef of Task that needs to be ran now.
    * @return task future
    */
   Future<URI> runTaskNow(EntityRef task);

   /**
    * Abort a task.
    *
    * @param taskRef
    *           Task to be aborted.
    * @param owner
    *           entity owner that is aborting the task.
    */
   void abortTask(final EntityRef taskRef, final String owner);

   /**
    * Fails a task.
    *
    * @param taskRef
    *           Task to be failed.
    * @param cause
    *           String describing the cause of failure
    */
   void failTask(final EntityRef taskRef, final String cause);

   /**
    * Resume a task.
    *
    * @param taskRef
    *           Task to be resumed.
    * @param owner
    *           entity owner that is resuming the task.
    */
   void resumeTask(final EntityRef taskRef, final String owner);

   /**
    * Sets the localization resource manager.
    *
    * @param resourceManager
    *           - resource manager.
    */
   void setLocalizationResourceManager(final LocalizationResourceManager resourceManager);

   /**
    * Updates job status based on provided job status and job id.
    *
    * @param task
    *           The task for which job needs to be updated
    * @param jobId
    *           ID of the job to be updated
    * @param status
    *           current status of job that needs to be updated
    */
   void updateJob(final EntityRef task, final String jobId, final JobStatus status);

   /**
    * Updates task record with the preprocessor data.
    *
    * @param taskRef
    *           task ref
    * @param ruleTaskRef
    *           rule task ref. The parent task that invoked the flow.
    * @param flowData
    *           flow processor data that needs to be added to the task definition
    */
   void updateJobWithPreProcessorData(final EntityRef taskRef, final EntityRef ruleTaskRef, final String flowData);

   void handleBlockingTaskUpdates(BlockingTaskUpdate blockingTaskUpdate);

   /**
    * Validates an update for the given list of entities and throws an error if it fails to validate.
    * All entities provided are checked if any of them throw a busy entity fault.
    * @param entities
    *           the entities to check
    * @throws PresentationException if validation fails.
    */
   void validateForBusyEntity(Collection<EntityRef> entities) throws PresentationException;
}
