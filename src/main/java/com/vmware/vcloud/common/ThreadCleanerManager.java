/*
 * Stateless helper whose runAllCleaners() clears the current thread's call context and then its
 * request id, through static holders.
 */
package com.vmware.vcloud.common;

import com.vmware.vcloud.context.CallContextHolder;
import com.vmware.vcloud.logging.RequestIdManager;

/**
 * Clears the thread-bound state of the common layer: the call context and the request id.
 */
public class ThreadCleanerManager {

   public ThreadCleanerManager() {
   }

   public void runAllCleaners() {
      CallContextHolder.clear();
      RequestIdManager.clearRequestId();
   }
}
