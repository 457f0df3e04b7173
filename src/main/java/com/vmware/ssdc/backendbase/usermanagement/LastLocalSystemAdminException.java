/*
 * An LMException with the LAST_LOCAL_SYSTEM_ADMIN_DELETE key and this class as owner. It takes no
 * arguments, so the message names no user.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when disabling or deleting a local system administrator would leave too few enabled ones.
 */
public class LastLocalSystemAdminException extends LMException {

    private static final long serialVersionUID = 1L;

    public LastLocalSystemAdminException() {
        super(MessageKeys.LAST_LOCAL_SYSTEM_ADMIN_DELETE, LastLocalSystemAdminException.class);
    }
}
