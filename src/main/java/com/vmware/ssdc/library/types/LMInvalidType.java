/*
 * Signals an unhandled member type. The EnumMemberType constant is the message argument, rendered
 * by MessageFormat through its toString, and the status stays 400.
 */
package com.vmware.ssdc.library.types;

import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.util.LMException;

/**
 * An organization member of a type the operation does not handle. The message key takes the
 * member type as argument {0}.
 */
public class LMInvalidType extends LMException {

   private static final long serialVersionUID = 1L;

   public LMInvalidType(EnumMemberType memberType) {
      super("LMInvalidType", LMInvalidType.class, new Object[] { memberType });
   }
}
