/*
 * An LMException with the ORGANIZATION_DEACTIVATED key and this class as owner; it carries no
 * organization details.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when a user tries to log in to a deactivated organization.
 */
public class OrganizationDeactivatedException extends LMException {

    private static final long serialVersionUID = 1L;

    public OrganizationDeactivatedException() {
        super(MessageKeys.ORGANIZATION_DEACTIVATED, OrganizationDeactivatedException.class);
    }
}
