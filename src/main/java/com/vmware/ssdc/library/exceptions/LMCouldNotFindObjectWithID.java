/*
 * Signals a failed lookup by id. The id object itself is the message argument, rendered by its
 * toString, and the status stays the base class's 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * No stored object has the given id. The message key takes the id as argument {0}.
 */
public class LMCouldNotFindObjectWithID extends LMException {

   private static final long serialVersionUID = 1L;

   public LMCouldNotFindObjectWithID(BaseObjectId id) {
      super("LMCouldNotFindObjectWithID", LMCouldNotFindObjectWithID.class, new Object[] { id });
   }
}
