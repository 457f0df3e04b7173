/*
 * Has its own message key but inherits status 401, so code catching LMLoginException also catches
 * a lockout.
 */
package com.vmware.ssdc.library.exceptions;

/**
 * The user is locked out after too many failed logins: a refused login, counted and reported as such.
 */
public class LMUserLockoutException extends LMLoginException {

   private static final long serialVersionUID = 1L;

   public LMUserLockoutException() {
      super("LMUserLockoutException", LMUserLockoutException.class);
   }
}
