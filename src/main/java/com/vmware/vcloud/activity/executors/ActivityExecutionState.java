/*
 * Shared state of one activity run, passed to every phase and to the hooks. Parameters live in a
 * synchronized map, and the supervised futures and the cancel flag are volatile. The listener list
 * and the final event are guarded by this object's lock. fireEvent delivers events to a snapshot
 * of the listeners, and the first result or exception event becomes final. After that, fireEvent
 * ignores every further event, and addEventListener answers a new listener with the final event
 * instead of registering it.
 */
package com.vmware.vcloud.activity.executors;

import com.vmware.vcloud.activity.ActivityState;
import com.vmware.vcloud.activity.events.ActivityEvent;
import com.vmware.vcloud.activity.events.ActivityEventListener;
import com.vmware.vcloud.activity.events.ExceptionActivityEvent;
import com.vmware.vcloud.activity.events.ResultActivityEvent;
import com.vmware.vcloud.activity.toolkit.ProgressTracker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The state of one execution of an activity: its handle and parameters, the futures its current
 * phase supervises, its progress and its event listeners. Once the final event (result or
 * exception) has been fired, a listener added later receives it at once.
 */
public class ActivityExecutionState<T> implements ActivityState {

   private final URI handle;

   private final Map<Enum<?>, Object> parameters;

   private final List<ActivityEventListener> listeners = new ArrayList<ActivityEventListener>();

   private ActivityEvent finalEvent;

   private volatile Map<String, Future<?>> supervisedFutures = Collections.emptyMap();

   private final ProgressTracker progressTracker = new ProgressTracker();

   private volatile boolean cancelRequested;

   public ActivityExecutionState(URI handle, Map<Enum<?>, Object> parameters) {
      this.handle = handle;
      // The parameters are copied, so setParameter does not change the caller's map and changes to
      // the caller's map do not reach this state.
      this.parameters = Collections.synchronizedMap(new HashMap<Enum<?>, Object>(parameters));
   }

   @Override
   public URI getHandle() {
      return handle;
   }

   public Object getParameter(Enum<?> key) {
      return parameters.get(key);
   }

   public void setParameter(Enum<?> key, Object value) {
      parameters.put(key, value);
   }

   /** A copy of the parameters. */
   public Map<Enum<?>, Object> getParameters() {
      // Copying a synchronized map needs its lock held, or a concurrent setParameter could break
      // the iteration.
      synchronized (parameters) {
         return new HashMap<Enum<?>, Object>(parameters);
      }
   }

   public Map<String, Future<?>> getSupervisedFutures() {
      return supervisedFutures;
   }

   public void setSupervisedFutures(Map<String, Future<?>> supervisedFutures) {
      this.supervisedFutures = supervisedFutures;
   }

   public ProgressTracker getProgressTracker() {
      return progressTracker;
   }

   public boolean isCancelRequested() {
      return cancelRequested;
   }

   public void requestCancel() {
      cancelRequested = true;
   }

   public void addEventListener(ActivityEventListener listener) {
      ActivityEvent event;
      synchronized (this) {
         // The check and the add happen under the same lock as fireEvent. A listener is therefore
         // either registered before the final event is set and gets it from fireEvent, or sees it
         // here. It never misses the final event and never gets it twice.
         event = finalEvent;
         if (event == null) {
            listeners.add(listener);
            return;
         }
      }
      listener.onActivityEvent(this, event);
   }

   public void removeEventListener(ActivityEventListener listener) {
      synchronized (this) {
         listeners.remove(listener);
      }
   }

   /** Sends the event to the listeners; a result or exception event is the final one. */
   public void fireEvent(ActivityEvent event) {
      List<ActivityEventListener> receivers;
      synchronized (this) {
         if (finalEvent != null) {
            return;
         }
         if (event instanceof ResultActivityEvent || event instanceof ExceptionActivityEvent) {
            finalEvent = event;
         }
         // Listeners are called on a copy of the list and outside the lock, so a listener may add
         // or remove listeners, or block, without holding up other threads.
         receivers = new ArrayList<ActivityEventListener>(listeners);
      }
      for (ActivityEventListener listener : receivers) {
         listener.onActivityEvent(this, event);
      }
   }

   @Override
   public String toString() {
      return "ActivityExecutionState [handle=" + handle + ", parameters=" + parameters + "]";
   }
}
