/*
 * An LMException with the SYSTEM_LOGIN key and this class as owner; it takes no arguments.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when someone tries to log in as the system user.
 */
public class SystemLoginException extends LMException {

    private static final long serialVersionUID = 1L;

    public SystemLoginException() {
        super(MessageKeys.SYSTEM_LOGIN, SystemLoginException.class);
    }
}
