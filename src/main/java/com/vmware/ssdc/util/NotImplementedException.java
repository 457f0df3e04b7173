/*
 * Unchecked exception that always carries the message "Not implemented".
 */
package com.vmware.ssdc.util;

public class NotImplementedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NotImplementedException() {
      super("Not implemented");
   }
}
