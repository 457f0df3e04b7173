package com.vmware.ssdc.backendbase.failover;

import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Date;

/**
 * A helper class to provide mechanism for consumer to
 * create failover service data without exposing internals
 * of the failover framework
 * 
 */
public class FailoverServiceHelper
{
   /**
    * Private constructor to prevent instantiation.
    */
   private FailoverServiceHelper()
   {
      // This also throws when the constructor is reached by reflection, so no instance can ever
      // exist.
      throw new AssertionError("Instantiation of FailoverServiceHelper is denied.");
   }

   /**
    * Creates service data for vim proxy service
    * @param vCenterSvrId (of type BaseObjectId) the vCenter Server id
    * @return FailoverServiceData
    */
   public static FailoverServiceData makeVimProxySvcData(BaseObjectId vCenterSvrId)
   {
      return new VimProxyServiceData(vCenterSvrId);
   }
   
   /**
    * Creates a vim proxy service data for a given vCenter server instance start time
    * @param vCenterSvrId (of type BaseObjectId) the vCenter Server id
    * @param initTime (of type Date) time at which the job is initialized
    * @return FailoverServiceData
    */
   public static FailoverServiceData makeVimProxySvcData(BaseObjectId vCenterSvrId, Date initTime)
   {
      VimProxyServiceData data = new VimProxyServiceData(vCenterSvrId);
      // This replaces the start time the constructor set, so the job is scheduled for initTime.
      data.setStartTime(initTime);
      return data;
   }
   
   /**
    * Creates service data for Coordinator Service. 
    * 
    * @param frequency - job rerun frequency interval in milliseconds
    * @return FailoverServiceData
    */
   public static FailoverServiceData makeCoordinatorSvcData(long frequency)
   {
      // frequency is in milliseconds. For example, 60000 reruns the coordinator every minute.
      return new CoordinatorServiceData(frequency);
   }
   
   /**
    * Creates service data for lock recovery service
    */
   public static FailoverServiceData makeLockRecoverySvcData(BaseObjectId cellId, int cellInstanceId)
   {
      // The int is boxed to Integer. Its string form becomes part of the job and trigger names.
      return new LockRecoveryServiceData(cellId, cellInstanceId);
   }
   
}
