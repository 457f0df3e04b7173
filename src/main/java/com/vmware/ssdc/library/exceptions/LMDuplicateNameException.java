/*
 * Signals a name clash, reported as HTTP 409. Callers use either the standard message with type
 * and name or a key of their own.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * An object of the same type already has the name.
 */
public class LMDuplicateNameException extends LMException {

   private static final long serialVersionUID = 1L;

   /**
    * The message key takes the object type as argument {0} and the name as {1}.
    */
   public LMDuplicateNameException(String objectType, String name) {
      super("LMDuplicateNameException", LMDuplicateNameException.class, new Object[] { objectType, name });
   }

   /**
    * A message of the owner's own.
    */
   public LMDuplicateNameException(String key, Class<?> owner) {
      // The key is looked up in the bundle of the owner's package and takes no arguments.
      super(key, owner);
   }

   @Override
   public int getHttpErrorCode() {
      return 409;
   }
}
