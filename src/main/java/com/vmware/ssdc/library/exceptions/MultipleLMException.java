/*
 * Collects throwables as sub-exceptions in the collection's iteration order. Its fixed key would
 * make it user-visible, but the category is overridden.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.ExceptionCategory;
import com.vmware.ssdc.util.LMException;

import java.util.Collection;

/**
 * Several failures reported together as sub-exceptions. Its own text only says that several
 * errors occurred; which of the failures a user may read is decided for each one.
 */
public class MultipleLMException extends LMException {

   private static final long serialVersionUID = 1L;

   public MultipleLMException(Collection<? extends Throwable> throwables) {
      super("MultipleLMException", MultipleLMException.class);
      for (Throwable t : throwables) {
         AddSubException(t);
      }
   }

   @Override
   public ExceptionCategory getExceptionCategory() {
      // Internal, so the base status is 500 and non-administrators get a null message.
      return ExceptionCategory.INTERNAL;
   }
}
