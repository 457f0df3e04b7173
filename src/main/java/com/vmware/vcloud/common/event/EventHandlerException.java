/*
 * Dispatch catches and logs it like any other handler exception.
 */
package com.vmware.vcloud.common.event;

/**
 * An event handler could not handle an event.
 */
public class EventHandlerException extends Exception {

   private static final long serialVersionUID = 1L;
}
