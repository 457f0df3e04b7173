/*
 * Exception carrying the ERROR_DELETING_SAML message key; LMException receives the key together
 * with this class.
 */
package com.vmware.vcloud.backendbase.federation.identity.impl;

import com.vmware.ssdc.backendbase.usermanagement.MessageKeys;
import com.vmware.ssdc.util.LMException;

/**
 * Thrown when an organization's SAML provider is deleted while federated users or groups still
 * come from it.
 */
public class SamlDeleteException extends LMException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes no arguments: the message comes wholly from the key.
     */
    public SamlDeleteException() {
        super(MessageKeys.ERROR_DELETING_SAML, SamlDeleteException.class);
    }
}
