package com.vmware.ssdc.backendbase.failover;

/**
 * Manages the failover services of a cell: starting, stopping, failing over and tracking running
 * jobs.
 */
public interface FailoverServiceManager
{
   /**
    * At initialization time, the failover service manager
    * marks all the failover services in running state to 
    * condition them for failover. If a service has to be
    * failed over to another ESX, then it means - it's already
    * running in this cell and so we denote it by the state 'Running'
    */
   public void init();

   
   public void startService(FailoverServiceData service);

   public void stopService(FailoverServiceData service);

   public void checkFailover();

   public void doFailover();

   /**
    * Called with the running job instance, so it can be found later through getInterruptibleJob.
    */
   public void registerServiceExecution(AbstractFailoverServiceJob job);
   
   /**
    * Pairs with registerServiceExecution for the same job instance.
    */
   public void unregisterServiceExecution(AbstractFailoverServiceJob job);
   
   /**
    * The failover service interface interrupts periodically running jobs
    * This method allows the framework to get the interruptible job instance
    * from the service provider (job)
    * @param service - the failover service instance
    * @return AbstractFailoverServiceJob
    */
   public AbstractFailoverServiceJob getInterruptibleJob(FailoverServiceData service);
}
