/*
 * Callback through which an execution state delivers each of its events to subscribers.
 */
package com.vmware.vcloud.activity.events;

/**
 * Receives the events of an activity.
 */
public interface ActivityEventListener {

   void onActivityEvent(Object eventEmitter, ActivityEvent event);
}
