package com.vmware.ssdc.backendbase.failover;

import com.vmware.ssdc.backendbase.failover.impl.LockRecoveryJob;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Date;

/**
 * Service data for the lock recovery job of a cell.
 * Each job is identified by the instance id of the cell.
 *
 */
public class LockRecoveryServiceData extends FailoverServiceData
{
   /**
    * Serializable Version Id
    */
   private static final long serialVersionUID = 1L;

   /**
    * These keys hold the cell id and instance id in the service data, both stored as strings.
    */
   private static final String CELL_ID = "cellId";

   private static final String INSTANCE_ID = "instanceId";

   private static final String JOB_GROUP_NAME = "LockRecoveryGroup";

   private static final String JOB_NAME = "LockRecovery_";

   private static final String TRIGGER_NAME = "LRTrigger_";

   /**
    * Populates the class specific data into the service data.
    *
    * @param cellId the cell id
    * @param instanceId the cell instance id
    */
   public LockRecoveryServiceData(BaseObjectId cellId, Integer instanceId)
   {
      // When a cell goes down, a lock recovery service must be executed immediately
      // So, set the start time to current
      Date startTime = new Date();
      // A zero interval with no indefinite repeat makes this a one-shot job.
      long repeatInterval = 0l;
      boolean repeatIndefinitely = false;
      setRequiredData(
            FailoverServiceType.LockRecovery,
            startTime,
            repeatInterval,
            repeatIndefinitely
            );
      // cellId and instanceId must not be null, because toString is called on both.
      setData(CELL_ID, cellId.toString());
      setData(INSTANCE_ID, instanceId.toString());
      setRecoverable(true);
   }

   /**
    * Retrieves the cell id for the service to be created.
    *
    * @return CellId corresponding to the service.
    */
   public String getCellId()
   {
      return getData(CELL_ID).toString();
   }

   /**
    * Retrieves the instance id for the service to be created.
    *
    * @return InstanceId corresponding to the service.
    */
   public String getInstanceId()
   {
      return getData(INSTANCE_ID).toString();
   }

   /**
    * Retrieves the job name for the service to be created.
    * @return String job name.
    */
   @Override
   public String getJobName()
   {
      // The name is unique per cell instance. For example, instance 3 gives "LockRecovery_3". A
      // second service data for the same instance gets the same job name.
      return JOB_NAME + getInstanceId();
   }

   /**
    * Retrieves the job group for the service to be created.
    * @return String job group name.
    */
   @Override
   public String getJobGroup()
   {
      return JOB_GROUP_NAME;
   }

   /**
    * Retrieves the job trigger name for the service to be created.
    * @return String job trigger name.
    */
   @Override
   public String getTriggerName()
   {

      // This follows the job name. For example, instance 3 gives "LRTrigger_3".
      return TRIGGER_NAME + getInstanceId();
   }

   /**
    * The implementation class.
    * This is used to construct and instantiate the job to be scheduled
    * @return Class the job implementation class.
    */
   @Override
   public Class<LockRecoveryJob> getJobClass()
   {
      return LockRecoveryJob.class;
   }
}
