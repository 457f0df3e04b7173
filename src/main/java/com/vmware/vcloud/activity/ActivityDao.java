package com.vmware.vcloud.activity;

import com.vmware.vcloud.activity.executors.ActivityExecutionState;

import java.net.URI;
import java.util.List;

/**
 * Persistent store of activities that are to run later (for example submitted while the executor
 * was in standby), grouped under a framework token. Each call runs in a transaction of its own.
 */
public interface ActivityDao {

   /** Stores the activity's class and state under the token. */
   <T> void insert(Activity<T> activity, ActivityExecutionState<T> activityExecutionState, String frameworkToken);

   /** Forgets the stored activity with this handle, if any. */
   void delete(URI handle);

   /** Removes and returns every activity stored under the token. */
   List<StoredActivity> takeAll(String frameworkToken);
}
