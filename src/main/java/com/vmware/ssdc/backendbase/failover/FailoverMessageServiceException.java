/*
 * An unchecked failure, so callers of the messaging service need not declare it; it is built from
 * a text or from a cause.
 */
package com.vmware.ssdc.backendbase.failover;

/**
 * A failure of the messaging between cells.
 */
public class FailoverMessageServiceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public FailoverMessageServiceException(String message) {
      super(message);
   }

   public FailoverMessageServiceException(Throwable cause) {
      super(cause);
   }
}
