/*
 * Collects several failures into one MultipleLMException, so callers can throw them as a single
 * LMException.
 */
package com.vmware.ssdc.library;

import com.vmware.ssdc.library.exceptions.MultipleLMException;
import com.vmware.ssdc.util.LMException;

import java.util.List;

public class ExceptionFactory {

   /**
    * One exception that carries all the given ones as sub-exceptions.
    */
   public static LMException createFromMultiple(List<? extends Throwable> throwables) {
      return new MultipleLMException(throwables);
   }
}
