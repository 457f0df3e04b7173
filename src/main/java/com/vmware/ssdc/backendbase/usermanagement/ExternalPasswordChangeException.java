/*
 * An LMException with the EXTERNAL_PASSWORD_CHANGE key and this class as owner. It takes no
 * arguments, so the message carries no user details.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when the password of a user kept by an external source is to be changed here.
 */
public class ExternalPasswordChangeException extends LMException {

    private static final long serialVersionUID = 1L;

    public ExternalPasswordChangeException() {
        super(MessageKeys.EXTERNAL_PASSWORD_CHANGE, ExternalPasswordChangeException.class);
    }
}
