/*
 * Both constructors name this class as owner, so messages come from this package's bundle; the
 * second also keeps a cause and format arguments. The status stays 400.
 */
package com.vmware.ssdc.library.exceptions;

import com.vmware.ssdc.util.LMException;

/**
 * Registering with or unregistering from the vSphere lookup service failed. The message keys are
 * "VsphereServiceManagerException.&lt;n&gt;".
 */
public class VsphereServiceManagerException extends LMException {

   private static final long serialVersionUID = 1L;

   public VsphereServiceManagerException(String key) {
      super(key, VsphereServiceManagerException.class);
   }

   public VsphereServiceManagerException(Throwable cause, String key, Object... args) {
      super(cause, key, VsphereServiceManagerException.class, args);
   }
}
