/*
 * Signals a token failure with a fixed key and no arguments, reported as HTTP 401 so the client is
 * asked to authenticate again.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * A login token could not be created or read, or is no longer valid. The reason, when known, is
 * attached as a sub-exception.
 */
public class LoginTokenException extends LMException {

   private static final long serialVersionUID = 1L;

   public LoginTokenException() {
      super("LoginTokenException", LoginTokenException.class);
   }

   @Override
   public int getHttpErrorCode() {
      return 401;
   }
}
