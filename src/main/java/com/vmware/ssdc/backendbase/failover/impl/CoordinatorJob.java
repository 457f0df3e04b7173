/*
 * Runs the failover coordinator each time its trigger fires. A run counts and timestamps itself in
 * the services diagnostics, looks up the failover manager from the job context, and then has it
 * check for failover and perform it inside a thread context. The trigger from the latest run is
 * kept so the service data can report its repeat interval.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.failover.AbstractFailoverServiceJob;
import com.vmware.ssdc.backendbase.failover.FailoverServiceData;
import com.vmware.ssdc.backendbase.failover.FailoverServiceHelper;
import com.vmware.ssdc.backendbase.failover.FailoverServiceManager;
import com.vmware.ssdc.backendbase.failover.FailoverServiceType;
import com.vmware.ssdc.backendbase.services.ServiceNotInitializedException;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleTrigger;

/**
 * A job that runs in intervals, checks for failover and performs it.
 */
public class CoordinatorJob extends AbstractFailoverServiceJob {

   private static final Logger log = LoggerHelper.getLogger(CoordinatorJob.class.getName());

   /**
    * Set only by doExecute, and getServiceData reads its repeat interval, so the job must have run
    * at least once before its service data is asked for.
    */
   private SimpleTrigger trigger;

   private FailoverServiceManager getFailoverManager(final JobExecutionContext context) {
      return getService(context, FailoverServiceManager.class);
   }

   @Override
   protected void doExecute(final JobExecutionContext jobContext) throws JobExecutionException {
      log.trace("Starting execution of coordinator service run");

      DiagnosticsLogger diagnostics =
              DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.SERVICES, "Failover");
      // The counter and timestamp are recorded before the service lookup, so runs that stop on
      // uninitialized services are still counted.
      diagnostics.increment("Coordinator Runs");
      diagnostics.record("Last Coordinator Run", new Date().toString());

      try {
         // The cast assumes the job is scheduled with a SimpleTrigger; any other trigger type
         // throws ClassCastException, which this catch does not handle.
         trigger = (SimpleTrigger) jobContext.getTrigger();
         final FailoverServiceManager fsm = getFailoverManager(jobContext);
         assert (fsm != null);

         RunnableContext<Void> threadContext = new RunnableContext<Void>() {
            @Override
            public Void run() {
               innerDoExecute(fsm);
               return null;
            }
         };

         ThreadContextExecutor.execute(threadContext);

         log.trace("Finished execution of coordinator service run");
      } catch (ServiceNotInitializedException e) {
         // The lookup throws this when dependencies are not ready yet; the run is skipped without
         // calling the manager, and a later firing tries again.
         log.warn("Required services for Coordinator are not yet initialized.");
      }
   }

   private void innerDoExecute(FailoverServiceManager fsm) {
      // Within a run, checkFailover is called before doFailover.
      fsm.checkFailover();
      fsm.doFailover();
   }

   @Override
   public FailoverServiceType getServiceType() {
      return FailoverServiceType.Coordinator;
   }

   @Override
   public FailoverServiceData getServiceData() {
      return FailoverServiceHelper.makeCoordinatorSvcData(trigger.getRepeatInterval());
   }

}
