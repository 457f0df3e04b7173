/*
 * Keeps one id per thread in a static ThreadLocal, so every instance of the bean reads and writes
 * the same per-thread value.
 */
package com.vmware.vcloud.logging;

/**
 * The id of the request the current thread serves, shown to users in error messages so that
 * they can quote it. Declared as bean "requestIdManager". The request entry point sets the id;
 * a thread serving no request has the empty id.
 */
public class RequestIdManager {

   private static final ThreadLocal<String> requestId = new ThreadLocal<String>();

   /** The current request id; "" when the thread serves no request. Never null. */
   public String getRequestId() {
      String id = requestId.get();
      return id == null ? "" : id;
   }

   public void setRequestId(String id) {
      requestId.set(id);
   }

   /**
    * Static, unlike the accessors, so it can be called without the bean; a reused thread keeps its
    * id until this runs.
    */
   public static void clearRequestId() {
      requestId.remove();
   }
}
