/*
 * Declares the contract for a tracked job: its id and type, status and start and stop times, the
 * organization and user it runs for, the object it acts on, and its progress. Callers read state
 * through the getters, report outcomes through Success, the Failure variants or Abort, and push
 * intermediate state through Update and the setters. getModelObject and setModelObject expose the
 * Jobs model record behind the job.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskError;
import com.vmware.vcloud.api.presentation.entity.common.TaskSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.JobType;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.TaskOperation;

import java.util.Date;

public interface IJob {
   BaseObjectId getID();

   JobType getJobType();

   void setJobType(JobType jobType);

   JobStatus getStatus();

   Date getStartTime();

   Date getStopTime();

   String getFullDetails();

   String getUserName();

   String getOrgName();

   BaseObjectId getOrgId();

   BaseObjectId getOrgMemberId();

   BaseObjectId getUserId();

   TaskOperation getOperation(); // Returns the coarse granularity TaskOperation

   String getOperationFull(); // Returns the fine granularity TaskOperation

   EntityRef getObject();
   EntityRef getEntityRef();
   ExternalObjectEntityRef getExternalObject();

   Jobs getModelObject();

   void setModelObject(Jobs jobs);

   TaskSpec getTaskSpec();

   TaskSpec getPartialTaskSpec();

   /**
    * Boxed Integer, so a caller that unboxes the result must handle null first.
    */
   Integer getProgress();

   String getUIUserMessage();

   // Marks the current job as finished successfully.
   void Success();

   void Failure(Throwable error); // Fail with the given error.

   void FailureWithError(TaskError error); // Fail with an error and default status messages.

   void FailureWithMessage(String message); // Fail with message and default error.

   /**
    * Ends the job with only a message; unlike the three Failure variants, it takes no Throwable or
    * TaskError.
    */
   void Abort(String message);

   void updateWithStatusAndMessage(String message, JobStatus status); // Sets custom message and status

   void Update();

   void updateFailedJob(Throwable ex);

   void updateJobUserContext();

   /**
    * Unlike the no-argument overload, the caller supplies the organization, user and member ids
    * and the names to record.
    */
   void updateJobUserContext(BaseObjectId orgId, String orgName, BaseObjectId userId, String userName, BaseObjectId orgMemberId);

   void SetObjectFields(EntityRef newObject);

   void setObject(EntityRef newObject);

   void setParentJobId(BaseObjectId parentJobId);

   void setCancelRequested(boolean cancelRequested);

   void setCellInstanceId(Integer cellInstanceId);

   void setCellName(String cellName);

   void setExternalObject(ExternalObjectEntityRef externalObject);

   void setFinalStatus(JobStatus finalStatus);

   void setMessage(String message, String details);

   void setObjectTypeFull(String objectTypeFull);

   void setOperation(TaskOperation newOperation);

   void setOperationFull(String newOperationFull);

   void setProgress(Integer progress);

   void setRootJobId(BaseObjectId rootJobId);

   void setServiceName(String serviceName);

   void setStartTime(Date startTime);

   /**
    * setStatus and setFinalStatus take the same JobStatus type but are separate setters, while
    * updateWithStatusAndMessage sets a status together with a message in one call.
    */
   void setStatus(JobStatus status);

   void setStopTime(Date stopTime);

   void updateWithPreProcessorData(EntityRef object, String preProcessorData);
}
