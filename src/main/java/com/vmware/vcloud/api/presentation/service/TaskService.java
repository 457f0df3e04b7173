/*
 * Reads return single TaskSpecs or lists of them, chosen by filter, by system scope or by busy
 * entities; the partially populated variants take the same filter. Job logs are created and
 * updated through the same TaskSpec type.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;

import java.util.List;

/**
 * Tasks as clients see them: list, read and cancel them, and keep custom job logs.
 */
public interface TaskService {

   boolean cancelTask(EntityRef taskRef);

   List<TaskSpec> getSystemTasks();

   List<TaskSpec> getTasks(TaskFilterParams filterParams);

   List<TaskSpec> getPartiallyPopulatedTasks(TaskFilterParams filterParams);

   List<TaskSpec> getPartiallyPopulatedUserTasks(TaskFilterParams filterParams);

   List<TaskSpec> getTasksOfBusyEntities(List<EntityRef> busyEntities);

   /**
    * PresentationException is unchecked, so this throws clause only documents it; callers are not
    * forced to catch it.
    */
   TaskSpec getTaskSpec(EntityRef taskRef) throws PresentationException;

   TaskSpec getTaskSpecWithRefresh(EntityRef taskRef) throws PresentationException;

   Object getParams(EntityRef taskRef);

   TaskSpec createJobLog(TaskSpec jobSpec);

   TaskSpec updateJobLog(TaskSpec jobSpec);

   EntitySpec getSpecTaskParam(EntityRef taskRef);
}
