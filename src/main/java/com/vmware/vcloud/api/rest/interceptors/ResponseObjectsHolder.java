/*
 * A per-thread map holder with a private constructor, so it is used only through its static
 * members.
 */
package com.vmware.vcloud.api.rest.interceptors;

import java.util.Map;

/**
 * Objects the handling of the current request keeps for its response, per thread.
 */
public final class ResponseObjectsHolder {

   private static final ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<Map<String, Object>>();

   private ResponseObjectsHolder() {
   }

   /**
    * Drops the current thread's objects.
    */
   public static void clearContext() {
      // Removing the entry leaves nothing behind for the next request that runs on the same pooled
      // thread.
      CONTEXT.remove();
   }
}
