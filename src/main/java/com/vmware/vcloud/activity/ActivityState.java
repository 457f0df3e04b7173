package com.vmware.vcloud.activity;

import java.net.URI;

/**
 * What identifies a running activity.
 */
public interface ActivityState {

   /** The handle of the activity: the URI its client knows it by. */
   URI getHandle();
}
