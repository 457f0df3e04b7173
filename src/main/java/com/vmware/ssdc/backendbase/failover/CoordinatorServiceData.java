package com.vmware.ssdc.backendbase.failover;

import com.vmware.ssdc.backendbase.failover.impl.CoordinatorJob;

import java.util.Date;

/**
 * Service data for the Coordinator service, which runs
 * maintenance work on the cell repeatedly.
 */
public class CoordinatorServiceData extends FailoverServiceData
{
   /**
    * Serializable Version Id
    */
   private static final long serialVersionUID = 1L;

   
   /**
    * These names are constant, so every instance of this class maps to the same job and trigger.
    */
   private static final String JOB_GROUP_NAME = "CoordinatorGroup";
   private static final String JOB_NAME = "Coordinator";
   private static final String TRIGGER_NAME = "CoordinatorTrigger";

   /**
    * @param frequency job repeat interval
    */
   public CoordinatorServiceData(long frequency)
   {
      // The job starts now and repeats with no end, once every frequency interval.
      boolean repeatIndefinitely = true;
      // start the job immediately
      Date startTime = new Date();
      // frequency goes through unchanged as the repeat interval. The helper documents it in
      // milliseconds.
      setRequiredData(FailoverServiceType.Coordinator, startTime, frequency,
            repeatIndefinitely);
   }
   
   /**
    * Retrieves the job name for the service to be created.
    * @return String job name.
    */
   @Override
   public String getJobName()
   {
      return JOB_NAME;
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

      return TRIGGER_NAME;
   }

   /**
    * The implementation class.
    * This is used to construct and instantiate the job to be scheduled
    * @return Class the job implementation class.
    */
   @Override
   public Class<CoordinatorJob> getJobClass()
   {
      return CoordinatorJob.class;
   }
 

}
