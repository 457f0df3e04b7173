/*
 * Signals a missing or unusable organization with a fixed key and no arguments, reported as HTTP
 * 404 instead of the 400 that keyed errors get by default.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * The organization does not exist or is not valid for the operation.
 */
public class InvalidOrganizationException extends LMException {

   private static final long serialVersionUID = 1L;

   public InvalidOrganizationException() {
      super("InvalidOrganizationException", InvalidOrganizationException.class);
   }

   @Override
   public int getHttpErrorCode() {
      return 404;
   }
}
