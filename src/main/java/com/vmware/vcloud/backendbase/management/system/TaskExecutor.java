package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.PresentationException;

import java.util.Map;

/**
 * Runs or aborts tasks for the TaskOperations it was registered for through
 * TaskServiceInt.registerTaskExecutor. TaskServiceInt.getTaskExecutor looks it up by operation.
 */
public interface TaskExecutor {

   /**
    * Executes the task
    *
    * @param task
    *           Task to be executed.
    * @param options
    *           verification options.
    * @param retriable if task is retriable
    * @throws PresentationException
    *            exception thrown while executing the task.
    */
   void executeTask(EntityRef task, Map<String, Object> options, boolean retriable) throws PresentationException;

   /**
    * Aborts a task
    *
    * @param task
    *           Task to be aborted.
    * @param options
    *           verification options.
    * @param retriable if task is retriable
    */
   void abortTask(EntityRef task, Map<String, Object> options, boolean retriable);
}
