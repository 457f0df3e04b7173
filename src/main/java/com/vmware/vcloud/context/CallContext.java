/*
 * Holds per-call state for one thread: a fixed method stack, plus named values added with put. The
 * values live in a plain HashMap, so only one thread should write a context at a time, normally
 * the one it is bound to through CallContextHolder.
 */
package com.vmware.vcloud.context;

import java.util.HashMap;
import java.util.Map;

/**
 * What a thread is doing on behalf of a call: the method stack it was entered through and named
 * values (such as the call's diagnostics logger) for code further down the same thread.
 */
public class CallContext {

   private final String methodStack;

   private final Map<String, Object> values = new HashMap<String, Object>();

   public CallContext() {
      // The no-argument form stores an empty method stack rather than null.
      this("");
   }

   public CallContext(String methodStack) {
      this.methodStack = methodStack;
   }

   public String getMethodStack() {
      return methodStack;
   }

   public void put(String key, Object value) {
      values.put(key, value);
   }
}
