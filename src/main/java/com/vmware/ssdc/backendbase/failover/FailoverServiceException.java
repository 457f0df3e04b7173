/*
 * An unchecked failure that always carries a cause, optionally with a text.
 */
package com.vmware.ssdc.backendbase.failover;

/**
 * A failure to schedule or stop a failover service.
 */
public class FailoverServiceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public FailoverServiceException(Throwable cause) {
      super(cause);
   }

   public FailoverServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
