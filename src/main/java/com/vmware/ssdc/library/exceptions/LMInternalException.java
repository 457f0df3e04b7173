/*
 * Having no key, it counts as internal: status 500, and no message for non-administrators.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * A state the program should never reach. The text is for administrators and is not localized.
 */
public class LMInternalException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMInternalException(String message) {
      super(message);
   }
}
