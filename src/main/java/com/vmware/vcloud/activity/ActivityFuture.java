package com.vmware.vcloud.activity;

import com.vmware.vcloud.activity.events.ActivityEventListener;

import java.util.concurrent.Future;

/**
 * The future result of a submitted activity.
 */
public interface ActivityFuture<T> extends Future<T> {

   /** The listener gets the events of the activity from now on. */
   void addEventListener(ActivityEventListener listener);
}
