/*
 * Signals a refused login as HTTP 401. The key-and-owner constructor lets subclasses such as the
 * lockout error use their own message while keeping that status.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * A login was refused. The reasons, when known, are attached as sub-exceptions.
 */
public class LMLoginException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMLoginException() {
      this("LMLoginException", LMLoginException.class);
   }

   public LMLoginException(String key, Class<?> owner) {
      super(key, owner);
   }

   @Override
   public int getHttpErrorCode() {
      return 401;
   }
}
