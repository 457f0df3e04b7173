/*
 * Only clearing is offered; removing the value lets a reused thread start its next request with no
 * version left over.
 */
package com.vmware.vcloud.rest.version;

/**
 * Holds the REST API version of the request served by the current thread.
 */
public final class VersionContextHolder {

   private static final ThreadLocal<String> version = new ThreadLocal<String>();

   private VersionContextHolder() {
   }

   public static void clearContext() {
      version.remove();
   }
}
