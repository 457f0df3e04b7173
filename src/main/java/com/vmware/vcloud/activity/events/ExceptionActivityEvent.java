/*
 * Final event carrying an activity's failure. ActivityExecutionState delivers no event after it,
 * and ActivityFutureTask rethrows its exception from get.
 */
package com.vmware.vcloud.activity.events;

import java.util.concurrent.ExecutionException;

/**
 * The activity ended with a failure.
 */
public class ExceptionActivityEvent extends ActivityEvent {

   private final ExecutionException exception;

   public ExceptionActivityEvent(ExecutionException exception) {
      this.exception = exception;
   }

   public ExecutionException getException() {
      return exception;
   }

   @Override
   public String toString() {
      return "ExceptionActivityEvent [" + exception.getCause() + "]";
   }
}
