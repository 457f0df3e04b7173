/*
 * Signals an unknown right. Unlike the role and organization errors it keeps the base class's
 * status, 400, because its key makes it user-visible.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * A right that does not exist was named. The message key takes the right id as argument {0}
 * ("" when no id is known).
 */
public class InvalidRightException extends LMException {

   private static final long serialVersionUID = 1L;

   public InvalidRightException() {
      // Same as passing a null id.
      this(null);
   }

   public InvalidRightException(BaseObjectId rightId) {
      super("InvalidRightException", InvalidRightException.class,
            new Object[] { rightId == null ? "" : rightId.toString() });
   }
}
