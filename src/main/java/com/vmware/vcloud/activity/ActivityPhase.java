/*
 * Immutable value an activity returns to say what happens next, built only through the four
 * factories. A non-null phase class marks a phase to run, with futures to wait for if any are
 * given. A null phase class marks the end, where a non-null failure separates a failed end from a
 * successful one. The executor checks isFinal, then isWaiting, before it runs a phase.
 */
package com.vmware.vcloud.activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A step of an activity, as handed to its executor: either a phase to run (possibly once some
 * futures are done) or the end of the activity with its result or failure.
 */
public final class ActivityPhase {

   private final Class<?> phaseClass;
   private final Map<String, Future<?>> futures;
   private final Object result;
   private final Throwable failure;

   private ActivityPhase(Class<?> phaseClass, Map<String, ? extends Future<?>> futures, Object result,
         Throwable failure) {
      this.phaseClass = phaseClass;
      // The futures are copied into an unmodifiable map, so later changes to the caller's map
      // don't reach the phase. A null map becomes the empty map, so isWaiting and toString need no
      // null check.
      this.futures = futures == null ? Collections.<String, Future<?>> emptyMap()
            : Collections.unmodifiableMap(new HashMap<String, Future<?>>(futures));
      this.result = result;
      this.failure = failure;
   }

   /** Run the given phase next. */
   public static ActivityPhase next(Class<?> phaseClass) {
      return new ActivityPhase(phaseClass, null, null, null);
   }

   /** Run the given phase once every one of the futures is done; it sees them as supervised. */
   public static ActivityPhase waitFor(Class<?> phaseClass, Map<String, ? extends Future<?>> futures) {
      return new ActivityPhase(phaseClass, futures, null, null);
   }

   /** End the activity successfully with the result. */
   public static ActivityPhase finish(Object result) {
      return new ActivityPhase(null, null, result, null);
   }

   /** End the activity with a failure; a partial result may go with it. */
   public static ActivityPhase fail(Object partialResult, Throwable failure) {
      // The executor tells a failed end from a successful one only by getFailure being null, so a
      // fail without a failure would read as a success.
      if (failure == null) {
         throw new NullPointerException("failure");
      }
      return new ActivityPhase(null, null, partialResult, failure);
   }

   public boolean isFinal() {
      return phaseClass == null;
   }

   public Class<?> getPhaseClass() {
      return phaseClass;
   }

   public Map<String, Future<?>> getFutures() {
      return futures;
   }

   /** True while some of the futures to wait for are not done. */
   public boolean isWaiting() {
      // Null entries count as done. For futures {a: done, b: running} this returns true; once b is
      // done it returns false.
      for (Future<?> future : futures.values()) {
         if (future != null && !future.isDone()) {
            return true;
         }
      }
      return false;
   }

   public Object getResult() {
      return result;
   }

   public Throwable getFailure() {
      return failure;
   }

   @Override
   public String toString() {
      if (!isFinal()) {
         return "ActivityPhase [" + phaseClass.getName() + (futures.isEmpty() ? "" : ", waiting for " + futures.keySet())
               + "]";
      }
      return failure == null ? "ActivityPhase [finished: " + result + "]" : "ActivityPhase [failed: " + failure + "]";
   }
}
