/*
 * Keeps one CallContext per thread in a ThreadLocal; getCallContext returns null until
 * setCallContext has run on that thread.
 */
package com.vmware.vcloud.context;

/**
 * Binds a {@link CallContext} to the current thread.
 */
public class CallContextHolder {

   private static final ThreadLocal<CallContext> holder = new ThreadLocal<CallContext>();

   public static CallContext getCallContext() {
      return holder.get();
   }

   public static void setCallContext(CallContext context) {
      holder.set(context);
   }

   /**
    * Pooled threads keep their ThreadLocal value, so clearing after each call stops the context
    * carrying over into the next call.
    */
   public static void clear() {
      holder.remove();
   }
}
