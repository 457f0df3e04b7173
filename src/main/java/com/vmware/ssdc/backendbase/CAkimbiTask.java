/*
 * Runs a Runnable on a new named thread and passes it the caller's context: a copy of the global
 * thread state, the current parent job, the security context and the caller's method stack. The
 * task can optionally hold exclusive object locks while the Runnable runs.
 * runNewThreadWithSpecifiedPriority captures that state on the calling thread and starts
 * InvokeChildThread through execute(). The child thread restores the state, locks, runs the
 * Runnable, unlocks and stores the outcome, then tells every job registered with AddJobNotify. A
 * job registered after that point is told at once, and the monitor of _jobNotifyList guards both
 * the list and the done flag. WaitTillDone joins the thread and can rethrow the stored exception.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.lock.LockKey;
import com.vmware.vcloud.common.lock.LockType;
import com.vmware.vcloud.common.lock.ObjectLockService;
import com.vmware.vcloud.common.model.Identifiable;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.context.CallContext;
import com.vmware.vcloud.context.CallContextHolder;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

public class CAkimbiTask extends CBaseAkimbiTask {

   private static final Logger logger = LoggerHelper.getLogger(CAkimbiTask.class.getName());

   /**
    * Shared by all instances. Each new task takes the next value, so thread names run
    * "akimbitask-0", "akimbitask-1", and so on, and the same number seeds the diagnostic tag.
    */
   private static AtomicInteger threadId = new AtomicInteger();
   final private Runnable _invokable;
   /**
    * Set under the _jobNotifyList lock once all listed jobs have been told. It tells AddJobNotify
    * to notify late registrants immediately.
    */
   private boolean _jobNotifyDone = false;
   protected InvokeChildThread thread;
   /**
    * A copy of the caller's global state, installed on the child thread before the Runnable runs.
    */
   private Map<String, Object> _threadState;
   private IJob _parentJob;
   private final List<IJob> _jobNotifyList = new LinkedList<>();
   /**
    * When empty, no locking happens. The two-argument constructor adds one exclusive key for the
    * given object.
    */
   protected final Collection<LockKey> taskLockKeys = new ArrayList<>();

   /**
    * Written by the child thread and read by NotifyJob and by WaitTillDone after the join.
    */
   private JobStatus _status = JobStatus.STATUS_UNKNOWN;
   private Throwable _exception;
   
   /**
    * A null Runnable is rejected here, so _invokable is never null.
    */
   public CAkimbiTask(Runnable obj){
      if (obj == null) {
         throw new IllegalArgumentException("IInvokable object is required.");
      }
      _invokable = obj;
   }

   public CAkimbiTask(Identifiable objToLock, Runnable obj){
      this(obj);
      taskLockKeys.add(new LockKey(objToLock, LockType.EXCLUSIVE));
   }

   private EndToEndOperationIdHelper getOperationIdHelper() {
      return new EndToEndOperationIdHelper(BeanProvider.getInstance().getCellManager());
   }
   
   private void _invokeChildUnsafe()
   {
      logger.debug("Task. Inside Thread. Context: [userId={0}].",
            StateManager.Instance().getSecurityContext().getUserId());
      _status = JobStatus.STATUS_PROGRESS;
      StateManager stateManager = StateManager.Instance();
      // The copied state is installed and the parent job pushed onto this thread's job stack
      // before the Runnable runs.
      stateManager.SetGlobalStateOfCurrentThread(_threadState);
      if (_parentJob != null)
      {
         stateManager.getJobStack().push(_parentJob);
      }
      // Set only after lock() returns. A failing lock call therefore skips the unlock, and its
      // exception is recorded as the task's failure by the catch below.
      boolean lockSucceeded = false;
      try {

         // Lock the object before invoking the runnable
         setTaskLocked(true);
         lockSucceeded = true;

         // Invoke the Runnable descriptor
         _invokable.run();

         // Save the success status
         _status = JobStatus.STATUS_SUCCESS;

      } catch (Exception e) {

         // Save the Exception
         _status = JobStatus.STATUS_FAILURE;
         _exception = e;

      } finally {

         // Unlock the object if locked successfully before
         if (lockSucceeded) {
            setTaskLocked(false);
         }

      }

      // Notify the jobs who are interested
      synchronized(_jobNotifyList) {
         for (Object aJobNotifyList: _jobNotifyList) {
            NotifyJob((IJob) aJobNotifyList);
         }
         _jobNotifyDone = true;
      }

      if (_exception != null) {
         logger.error(_exception, "Exception thrown in Job");
      }
      logger.debug("Done with thread.");
   }

   class InvokeChildThread extends Thread {

      private SecurityContext securityContext;
      private String callerMethodStack = null;
      private boolean callContextSet = false;
      private String diagnosticTag = null;

      @Override
      public void run() {
         RunnableContext<Void> threadContext = new RunnableContext<Void>() {
            @Override
            public Void run()
            {
               SecurityContextHolder.setSecurityContext(securityContext);
               setCallContext();
               if (diagnosticTag != null) {
                  NDC.push(diagnosticTag);
               }
               try {
                  innerRun();
               } finally {
                  if (diagnosticTag != null) {
                     NDC.remove();
                  }
                  clearCallContext();
               }
               return null;
            }
         };
         // totalCount and currentInvocations are incremented before the run. currentInvocations is
         // decremented in finally, even if the executor throws.
         DiagnosticsLogger diagnostics = recordStartDiagnostics();
         try {
            ThreadContextExecutor.execute(threadContext);
         } finally {
            diagnostics.decrement("currentInvocations");
         }
      }
      
      /**
       * Only the caller's method stack string is kept, and it is later used as an extra
       * diagnostics counter name.
       */
      public void copyCallContextInfo() {
         CallContext context = CallContextHolder.getCallContext();
         if (context != null) {
            callerMethodStack = context.getMethodStack();
         }
      }

      private void setCallContext() {
         CallContext context = CallContextHolder.getCallContext();
         // callContextSet records that this thread created the context, so clearCallContext
         // removes only that one.
         if (context == null) {
            context = new CallContext("AkimbiTask");
            CallContextHolder.setCallContext(context);
            callContextSet = true;
         }
      }
      
      private void clearCallContext() {
         if (callContextSet) {
            CallContextHolder.clear();
         }
      }

      private DiagnosticsLogger recordStartDiagnostics() {
         DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().
                  getLogger(ComponentType.TASK_EXECUTION_JOBS, "AkimbiTasks");
         diagnostics.increment("totalCount");
         diagnostics.increment("currentInvocations");
         if (!StringUtils.isEmpty(callerMethodStack)) {
            diagnostics.increment(callerMethodStack);
         }
         return diagnostics;
      }
      
      /**
       * Anything escaping _invokeChildUnsafe, such as an error while notifying jobs, is logged as
       * a warning instead of ending the thread with an uncaught exception.
       */
      private void innerRun() {
         try {
            _invokeChildUnsafe();
         }
         catch(Exception e) {
            logger.warn(e, "Unhandled exception when invoking job");
         }
      }

      public void setSecurityContext(SecurityContext securityContext) {
         this.securityContext = securityContext;
      }

      public void setDiagnosticTag(String ndcTag) {
         diagnosticTag = ndcTag;
      }
   }

   private void NotifyJob(IJob job)
   {
      // A failure is reported with the stored exception. Every other status, including unknown,
      // counts as success. A failure with no stored exception throws LMException "CAkimbiTask.0".
      if (_status == JobStatus.STATUS_FAILURE) {
         Throwable ex = _exception;
         if (ex == null){
            throw new LMException("CAkimbiTask.0", CAkimbiTask.class);
         }
         job.Failure(ex);
      } else {
         job.Success();
      }
   }

   void runNewThreadWithParentThreadPriority() {
      // The new thread gets the calling thread's priority.
      int priority = Thread.currentThread().getPriority();
      runNewThreadWithSpecifiedPriority(priority);
   }

   void runNewThreadWithSpecifiedPriority(int priority) {
      StateManager stateManager = StateManager.Instance();
      _threadState = stateManager.GetGlobalStateFromCurrentThread();
      // copy the current thread map

      Map<String, Object> threadStateCopy = new HashMap<>();
      // A shallow copy: later changes to the caller's map do not reach the child thread, but the
      // value objects are shared.
      for (Map.Entry<String, Object> entry : _threadState.entrySet())
      {
         threadStateCopy.put(entry.getKey(), entry.getValue());
      }
      _threadState = threadStateCopy;
      // get the current parent job from the stack
      if (stateManager.getJobStack().size() != 0)
      {
         // The parent job is the top of the caller's job stack, read without popping, or null when
         // the stack is empty.
         _parentJob = stateManager.getJobStack().peek();
      }
      else
      {
         _parentJob = null;
      }

      // For example, the third task created gets id 2, is named "akimbitask-2", and its diagnostic
      // tag is generated from 2.
      int currentThreadId = threadId.getAndIncrement();
      thread = new InvokeChildThread();
      thread.setName("akimbitask-" + String.valueOf(currentThreadId));
      thread.setPriority(priority);
      thread.setSecurityContext(StateManager.Instance().getSecurityContext());
      thread.copyCallContextInfo();
      thread.setDiagnosticTag(getOperationIdHelper().generateTag(currentThreadId));
      // execute() runs last, so every field the child thread reads is set before it starts.
      execute();
   }

   // subclasses may override how the thread is started
   protected void execute() {
      thread.start();
   }


   @Override
   public void AddJobNotify(IJob job)
   {
      synchronized (_jobNotifyList) {
         // Jobs are appended under the lock. If the run has already finished, this job is notified
         // immediately on the calling thread.
         _jobNotifyList.add(job);
         if (_jobNotifyDone)
         {
            NotifyJob(job);
         }
      }
   }
   
   public Throwable getException() {
      return _exception;
   }
   
   /**
    * Locks/unlocks the object before/after invoking the task
    * 
    * @param isTaskLocked, true if locking just before invoking the task,
    * false if unlocking just after task invocation
    */
   private void setTaskLocked(boolean isTaskLocked)
   {
      // Does nothing when no lock keys were given, so tasks built from a Runnable alone never
      // touch the lock service.
      if (taskLockKeys.isEmpty()) return;
      ObjectLockService objLockSvc = BeanProvider.getInstance().getObjectLockService();
      if (isTaskLocked)
      {
         objLockSvc.lock(taskLockKeys);
      }
      else
      {
         objLockSvc.unlock(taskLockKeys);
      }
   }

   @Override
   public void WaitTillDone(boolean throwException, int millisecondsTimeout) {
      
      // No thread exists until runNewThreadWithSpecifiedPriority has been called, so waiting
      // earlier throws LMException "CAkimbiTask.1".
      if (thread == null) {
         throw new LMException("CAkimbiTask.1", CAkimbiTask.class);         
      }
      
      try {
         // A timeout of 0 makes join wait without limit. After a timeout the thread is interrupted
         // but not waited for, so the exception check below sees only what has been stored so far.
         // An interrupted join is logged and falls through.
         thread.join(millisecondsTimeout);
         if (thread.isAlive()) {
            logger.error("Interrupting and abandoning thread that timed out after {0} milliseconds", millisecondsTimeout);
            thread.interrupt();
         }
      } catch (InterruptedException ie) {
         logger.debug(ie, "join was interrupted");
      }
      
      if (throwException) {
         if (_exception != null) {
            // A RuntimeException is rethrown as is, while a checked exception is wrapped through
            // LMException.wrap.
            if (_exception instanceof RuntimeException) {
               throw (RuntimeException)_exception;
            } else {
               throw LMException.wrap(_exception);
            }
         }
      }
   }
   
   @Override
   public void WaitTillDone(boolean throwException) {
      // A timeout of 0 means waiting until the thread ends.
      WaitTillDone(throwException, 0);
   }
   
   @Override
   public void WaitTillDone() {
      // Waits without limit and rethrows any stored exception.
      WaitTillDone(true);
   }
}
