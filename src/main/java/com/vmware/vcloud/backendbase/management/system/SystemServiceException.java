/*
 * Unchecked, so callers need not declare it; carries a message but no cause.
 */
package com.vmware.vcloud.backendbase.management.system;

/**
 * A task service request that cannot be carried out (no executor, no security context, unknown
 * task).
 */
public class SystemServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemServiceException(String message) {
        super(message);
    }
}
