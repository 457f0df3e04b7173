/*
 * Takes the caller's key and owner; because it has a key, it is user-visible with the base class's
 * status 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * Stopping a deployed object failed. Its text is shown to users as fully as to administrators.
 */
public class UndeployException extends LMException {

   private static final long serialVersionUID = 1L;

   public UndeployException(String key, Class<?> owner) {
      super(key, owner);
   }
}
