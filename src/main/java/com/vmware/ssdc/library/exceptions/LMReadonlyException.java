/*
 * Signals a refused change to a read-only object; the type string fills the message and the status
 * stays the base class's 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * A read-only object was to be changed. The message key takes the object type as argument {0}.
 */
public class LMReadonlyException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMReadonlyException(String objectType) {
      super("LMReadonlyException", LMReadonlyException.class, new Object[] { objectType });
   }
}
