/*
 * Declares how jobs are created: plain jobs for an operation and object, jobs with explicit
 * organization, user and cell context, parent jobs, and custom jobs built from a TaskSpec. It also
 * wraps a Runnable as a task and converts TaskStatus values to JobStatus.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;

public interface JobManagerInterface {
   /**
    * Records an operation in a single call, taking its success flag and any exception.
    */
   IJob addJobLog(TaskOperation op, EntityRef object, boolean success, Exception exception);

   JobStatus convertToJobStatus(TaskStatus status);


   IJob createCustomJob(TaskSpec taskSpec);

   IJob createJob(TaskOperation op, EntityRef object, BaseObjectId orgId, String orgName, BaseObjectId userId, String userName, BaseObjectId orgMemberId, Integer cellId);

   IJob createJob(TaskOperation op, EntityRef object);

   IJob createParentJob(TaskOperation op);

   IJob createParentJob(TaskOperation op, EntityRef object);

   IAkimbiTask createTask(Runnable runnable);

   void parentJobReturn();

   IJob updateCustomJob(TaskSpec taskSpec);
}
