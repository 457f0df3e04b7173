/*
 * Signals a lock conflict as HTTP 409, inserting the caller's description string unchanged into
 * the localized message.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * The object is locked by another operation. The message key takes a description of the object
 * as argument {0}.
 */
public class LMObjectBusyException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMObjectBusyException(String object) {
      super("LMObjectBusyException", LMObjectBusyException.class, new Object[] { object });
   }

   @Override
   public int getHttpErrorCode() {
      return 409;
   }
}
