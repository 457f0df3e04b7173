/*
 * Thrown by EventHelper with the first failing handler's exception as its cause; later failures
 * are only logged.
 */
package com.vmware.vcloud.common.event;

/**
 * An event could not be delivered: at least one handler failed on it.
 */
public class EventDispatchException extends Exception {

   private static final long serialVersionUID = 1L;

   public EventDispatchException(String message, Throwable cause) {
      super(message, cause);
   }
}
