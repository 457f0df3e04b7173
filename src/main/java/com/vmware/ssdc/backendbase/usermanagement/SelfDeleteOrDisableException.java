package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when a user tries to disable or delete himself.
 */
public class SelfDeleteOrDisableException extends LMException {

    private static final long serialVersionUID = 1L;

    public SelfDeleteOrDisableException() {
        // The exception takes no arguments, so every instance carries the same message key.
        super(MessageKeys.SELF_DELETE_DISABLE, SelfDeleteOrDisableException.class);
    }
}
