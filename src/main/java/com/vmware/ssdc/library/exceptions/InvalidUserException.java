/*
 * Signals a missing user or non-member with a fixed key and no arguments, reported as HTTP 404
 * rather than the default 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * The user does not exist, or is not a member where the operation needs one.
 */
public class InvalidUserException extends LMException {

   private static final long serialVersionUID = 1L;

   public InvalidUserException() {
      super("InvalidUserException", InvalidUserException.class);
   }

   @Override
   public int getHttpErrorCode() {
      return 404;
   }
}
