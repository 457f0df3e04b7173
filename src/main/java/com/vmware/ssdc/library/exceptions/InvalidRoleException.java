/*
 * Signals an unknown role, with the id's text as the message argument, reported as HTTP 404 rather
 * than the default 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * A role that does not exist was named. The message key takes the role id as argument {0}.
 */
public class InvalidRoleException extends LMException {

   private static final long serialVersionUID = 1L;

   public InvalidRoleException(BaseObjectId roleId) {
      // A null id gives an empty argument, not the text "null".
      super("InvalidRoleException", InvalidRoleException.class,
            new Object[] { roleId == null ? "" : roleId.toString() });
   }

   @Override
   public int getHttpErrorCode() {
      return 404;
   }
}
