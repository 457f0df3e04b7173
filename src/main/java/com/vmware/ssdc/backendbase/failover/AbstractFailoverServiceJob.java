package com.vmware.ssdc.backendbase.failover;

import com.vmware.ssdc.backendbase.services.ServiceNotInitializedException;
import com.vmware.ssdc.library.LoopTimer;
import com.vmware.ssdc.library.LoopTimerFactory;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;

/**
 * This class provides common services for the failover service
 * The extended service implementations need to implement the
 * doExecute and getServiceType methods based on the
 * service implementation specification
 *
 */
public abstract class AbstractFailoverServiceJob
      implements InterruptableJob, StatefulJob
{
   private static Logger logger = LoggerHelper.getLogger(AbstractFailoverServiceJob.class
         .getName());

   protected boolean interrupted;

   protected AbstractFailoverServiceJob()
   {
      super();
   }

   /**
    * Wrapper for doExecute call
    * adds additional tasks like clean-up, error-handling etc.,
    */
   @Override
   public void execute(JobExecutionContext jc) throws JobExecutionException
   {
      // Clean the conversation threadlocal - if present
      ConversationFactory.clearThreadLocal();
      
      // The steps run in this order. If preExecute or doExecute throws, postExecute is skipped.
      try
      {
         preExecute(jc);
         doExecute(jc);
         postExecute(jc);
      }
      catch (JobExecutionException jeex)
      {
         // We don't catch and wrap the JobExecution exception
         throw jeex;
      }
      catch (Exception ex)
      {
         // Any other exception is wrapped, so Quartz only ever sees a JobExecutionException from
         // this job.
         throw new JobExecutionException(ex);
      }
      finally
      {
         // Always clean up the thread local variable to ensure repeated usage of 
         // thread pool based repetitive job producing a new
         // read/write conversation and don't get a ghost one
         ConversationFactory.clearThreadLocal();
      }
   }

   /**
    * Pre-execution step, function can be overriden to add certain 
    * common and repetitive processing before doing actual operations work in doExecute
    */
   protected void preExecute(JobExecutionContext jc)
   {
      // Nothing to do
   }
   

   /**
    * This abstract method needs work specific to a service be
    * implemented by the child classes
    */
   protected abstract void doExecute(JobExecutionContext jc)
         throws JobExecutionException;

   /**
    * Post execution step
    */
   protected void postExecute(JobExecutionContext jc)
   {
      // Nothing to do
   }

   /**
    * Abstract method to get service type of the
    * implementation service being executed
    * @return FailoverServiceType
    */
   public abstract FailoverServiceType getServiceType();
   
   /**
    * Returns service data for this job
    * @return the service data that corresponds to this job
    */
   public abstract FailoverServiceData getServiceData();
   
   // ************************************************************
   // Interruptable implementation
   // this should be overridden by extending classes if they want
   // to be interruptable
   // ************************************************************

   public boolean isInterruptible()
   {
      // Defaults to false. Subclasses that can stop early override this.
      return false;
   }

   public void interrupt() throws UnableToInterruptJobException
   {
      // This only sets the flag, whether or not isInterruptible is true. The work stops only if
      // doExecute polls interrupted.
      interrupted = true;
   }
   
   // ************************************************************
   // Some useful helper methods
   // ************************************************************

   protected <T> T getService(JobExecutionContext ctxt, Class<T> clazz)
         throws ServiceNotInitializedException
   {
      // The fully qualified class name is the key in the scheduler context.
      String name = clazz.getName();
      return getService(ctxt, name);      
   }

   /**
    * The cast is unchecked. A value of another type fails with ClassCastException in the caller,
    * not here.
    */
   @SuppressWarnings("unchecked")
   protected <T> T getService(JobExecutionContext ctxt, String name)
         throws ServiceNotInitializedException
   {
      T result = null;
      LoopTimer lt = LoopTimerFactory.makeIterationBoundTimer(60, 1000);
      lt.start();

      // at startup it takes a while for some objects to be initialized
      // and we don't want to get an exception while the system
      // starts up, so retry up to 60 times, one second apart,
      // until it is present in the scheduler data map.
      while (result == null && lt.hasNotExpired())
      {
         try
         {
            result = (T) ctxt.getScheduler().getContext().get(name);
            // This wait runs after every lookup, including one that found the service.
            lt.waitAgain();
            logger.trace((
                  "Waiting to get service instance {0} from scheduler context. Iteration # {1}"),
                  name, lt.getCurrentRetryCount());
         }
         catch (SchedulerException sex)
         {
            // Log and make a hard exit
            logger.warn(sex, "Exception while retrieving scheduler context");
            // result is still null here, so the check below throws ServiceNotInitializedException.
            break;
         }
      }

      // The lookup fails if no value was found or the timer ran out. This covers both the retry
      // limit and a scheduler error.
      if (!(lt.hasNotExpired() && result != null))
      {
         logger
               .warn(
                     "Unable to retrieve service instance for {0} from "
                           + "scheduler context after {1} tries. This is expected during cell startup.",
                     name, lt.getCurrentRetryCount());
         throw new ServiceNotInitializedException("Service " + name
               + " is not available");
      }

      return result;
   }

   
   
   
}
