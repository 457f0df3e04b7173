/*
 * Exception carrying the IMPORT_SAML_NOT_ENABLED message key, which is passed with this class to
 * LMException; the constructor takes no arguments.
 */
package com.vmware.vcloud.backendbase.identity.impl;

import com.vmware.ssdc.backendbase.usermanagement.MessageKeys;
import com.vmware.ssdc.util.LMException;

/**
 * Thrown when a SAML user is imported into an organization that has no SAML provider.
 */
public class SamlNotEnabledException extends LMException {

    private static final long serialVersionUID = 1L;

    public SamlNotEnabledException() {
        super(MessageKeys.IMPORT_SAML_NOT_ENABLED, SamlNotEnabledException.class);
    }
}
