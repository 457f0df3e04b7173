package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * The user is locked out after too many failed logins.
 */
public class LMUserLockoutException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMUserLockoutException() {
      super("LMUserLockoutException", LMUserLockoutException.class);
   }

   @Override
   public int getHttpErrorCode() {
      return 401;
   }
}
