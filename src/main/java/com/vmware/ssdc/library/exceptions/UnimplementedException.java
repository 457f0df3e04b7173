/*
 * Signals an unsupported operation with a fixed key and no arguments, reported as HTTP 501 instead
 * of the default 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * The operation is not supported.
 */
public class UnimplementedException extends LMException {

   private static final long serialVersionUID = 1L;

   public UnimplementedException() {
      super("UnimplementedException", UnimplementedException.class);
   }

   @Override
   public int getHttpErrorCode() {
      return 501;
   }
}
