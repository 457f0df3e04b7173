/*
 * Signals a refused role deletion with a fixed key and no arguments, reported with the base
 * class's 400 status.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * A role still assigned to organization members cannot be deleted.
 */
public class LMRoleDeleteException extends LMException {

   private static final long serialVersionUID = 1L;

   public LMRoleDeleteException() {
      super("LMRoleDeleteException", LMRoleDeleteException.class);
   }
}
