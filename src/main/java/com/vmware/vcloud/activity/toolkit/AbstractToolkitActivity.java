/*
 * Turns an activity into a chain of phase classes run by reflection. The executor calls runPhase
 * with the phase to run. runPhase binds the execution state and a logger to the activity, builds a
 * fresh phase object from the phase class and returns whatever that object's invoke gives back.
 * The protected helpers let a phase read parameters, progress and waited-for futures from the
 * bound state and build the next ActivityPhase.
 */
package com.vmware.vcloud.activity.toolkit;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityPhase;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.activity.executors.ActivityLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Base of activities written as phases. Each phase is a {@link BasePhase}, usually an inner class
 * of the activity; the framework creates a new instance of the phase class for every run of a
 * phase, so phases keep no state between runs. A phase returns what comes next: another phase
 * ({@link #nextPhase}), a phase to run once some futures are done ({@link #waitFor}), or the end
 * ({@link #finish}).
 */
public abstract class AbstractToolkitActivity<T> implements Activity<T> {

   /** A phase of the activity. */
   public abstract static class BasePhase {

      private final AbstractToolkitActivity<?> activity;

      protected BasePhase(AbstractToolkitActivity<?> activity) {
         this.activity = activity;
      }

      public abstract ActivityPhase invoke();
   }

   /**
    * Set by runPhase and read by the helpers, so the helpers only work inside or after a phase;
    * before the first runPhase they fail on a null state.
    */
   private volatile ActivityExecutionState<T> activityExecutionState;

   private volatile ActivityLogger logger;

   protected abstract Class<? extends BasePhase> getInitialPhase();

   @Override
   public boolean isCancelable() {
      return false;
   }

   @Override
   public ActivityPhase getFirstPhase() {
      return ActivityPhase.next(getInitialPhase());
   }

   @Override
   public ActivityPhase runPhase(ActivityPhase phase, ActivityExecutionState<T> state) throws Exception {
      // A new logger is made only when the state changes, so running the same activity again with
      // another state logs under the new handle.
      if (activityExecutionState != state) {
         activityExecutionState = state;
         logger = new ActivityLogger(getClass(), state);
      }
      return createPhase(phase.getPhaseClass()).invoke();
   }

   /**
    * A new instance of the phase class. An inner (non-static) phase class gets this activity as
    * its enclosing instance.
    */
   private BasePhase createPhase(Class<?> phaseClass) throws Exception {
      // A non-static phase class inside this activity has constructors whose one parameter is the
      // enclosing activity, and it gets this activity passed in. A static nested or top-level
      // phase class needs a no-argument constructor instead.
      boolean inner = phaseClass.getEnclosingClass() != null && !Modifier.isStatic(phaseClass.getModifiers());
      for (Constructor<?> constructor : phaseClass.getDeclaredConstructors()) {
         Class<?>[] parameterTypes = constructor.getParameterTypes();
         // isInstance lets the parameter be this class or any supertype of it, and setAccessible
         // allows private constructors.
         if (inner && parameterTypes.length == 1 && parameterTypes[0].isInstance(this)) {
            constructor.setAccessible(true);
            return (BasePhase) constructor.newInstance(this);
         }
         if (!inner && parameterTypes.length == 0) {
            constructor.setAccessible(true);
            return (BasePhase) constructor.newInstance();
         }
      }
      // Reached when no constructor fits, for example an inner phase class whose constructor takes
      // further arguments. The executor treats this as a failed phase.
      throw new IllegalStateException("No usable constructor in phase class " + phaseClass.getName());
   }

   protected ActivityExecutionState<T> getActivityExecutionState() {
      return activityExecutionState;
   }

   protected Object getParameter(Enum<?> key) {
      return activityExecutionState.getParameter(key);
   }

   protected ProgressTracker getProgressTracker() {
      return activityExecutionState.getProgressTracker();
   }

   protected ActivityLogger getLogger() {
      return logger;
   }

   /** The futures the current phase was waited for, by key; empty if it was not waited for. */
   protected Map<String, Future<?>> getSupervisedFutures() {
      return activityExecutionState.getSupervisedFutures();
   }

   protected ActivityPhase nextPhase(Class<? extends BasePhase> phaseClass) {
      return ActivityPhase.next(phaseClass);
   }

   /** Runs the phase once every one of the futures is done. */
   protected ActivityPhase waitFor(Class<? extends BasePhase> phaseClass, Map<String, ? extends Future<?>> futures) {
      return ActivityPhase.waitFor(phaseClass, futures);
   }

   protected ActivityPhase finish() {
      return ActivityPhase.finish(null);
   }

   protected ActivityPhase finish(T result) {
      return ActivityPhase.finish(result);
   }

   /**
    * Fails with no partial result; failure must not be null, since ActivityPhase.fail throws
    * otherwise.
    */
   protected ActivityPhase finish(Throwable failure) {
      return ActivityPhase.fail(null, failure);
   }

   /** Ends the activity as failed, with what it got done so far. */
   protected ActivityPhase finishWithPartialFailure(T partialResult, Throwable failure) {
      return ActivityPhase.fail(partialResult, failure);
   }

   /**
    * Returns a mutable HashMap, unlike Collections.singletonMap, so a caller may add more futures
    * before passing the map to waitFor.
    */
   protected static <K, V> Map<K, V> newSingletonMap(K key, V value) {
      Map<K, V> map = new HashMap<K, V>();
      map.put(key, value);
      return map;
   }
}
