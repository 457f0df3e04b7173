/*
 * Future handed back from submit, completed by the execution state rather than by code it runs
 * itself. create registers it as a listener on the state. The first result or exception event
 * stores the outcome and releases the latch that get waits on. cancel releases the same latch and
 * asks the state to stop. report decides from the three volatile fields what get returns.
 */
package com.vmware.vcloud.activity.executors;

import com.vmware.vcloud.activity.ActivityFuture;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The future of an activity, completed by the final event of its execution state. Whichever
 * executor later runs that state completes this future.
 */
public class ActivityFutureTask<T> implements ActivityFuture<T>, ActivityEventListener {

   private final ActivityExecutionState<T> state;
   private final boolean cancelable;
   private final CountDownLatch done = new CountDownLatch(1);

   private volatile Object result;
   private volatile ExecutionException exception;
   private volatile boolean cancelled;

   private ActivityFutureTask(ActivityExecutionState<T> state, boolean cancelable) {
      this.state = state;
      this.cancelable = cancelable;
   }

   public static <T> ActivityFutureTask<T> create(ActivityExecutionState<T> state, boolean cancelable) {
      ActivityFutureTask<T> future = new ActivityFutureTask<T>(state, cancelable);
      // The future is registered when it is created. If the state has already fired its final
      // event, that event is delivered right here and the future is done on return.
      state.addEventListener(future);
      return future;
   }

   @Override
   public void onActivityEvent(Object eventEmitter, ActivityEvent event) {
      if (event instanceof ResultActivityEvent) {
         result = ((ResultActivityEvent) event).getResult();
         done.countDown();
      } else if (event instanceof ExceptionActivityEvent) {
         exception = ((ExceptionActivityEvent) event).getException();
         done.countDown();
      }
   }

   @Override
   public void addEventListener(ActivityEventListener listener) {
      state.addEventListener(listener);
   }

   /** Only a cancelable activity that has not finished can be cancelled; it stops before its next phase. */
   @Override
   public synchronized boolean cancel(boolean mayInterruptIfRunning) {
      // This refuses once the latch is released, so a finished or already cancelled future can't
      // be cancelled. Cancelling never interrupts a running phase, whatever mayInterruptIfRunning
      // says.
      if (!cancelable || isDone()) {
         return false;
      }
      cancelled = true;
      state.requestCancel();
      done.countDown();
      return true;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done.getCount() == 0;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      return report();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (!done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return report();
   }

   @SuppressWarnings("unchecked")
   private T report() throws ExecutionException {
      // Cancellation wins because it is checked first, so an outcome that arrives after cancel is
      // never reported. With no cancel and a null exception, the call is a success, possibly with
      // a null result.
      if (cancelled) {
         throw new CancellationException();
      }
      if (exception != null) {
         throw exception;
      }
      return (T) result;
   }

   @Override
   public String toString() {
      return "ActivityFutureTask [" + state.getHandle() + (isDone() ? ", done" : "") + "]";
   }
}
