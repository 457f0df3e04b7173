/*
 * Unlike its sibling exceptions, the caller passes both the message key and the owner class, so
 * one type covers several import failures.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when a user or group cannot be imported into an organization; the key (one of the
 * import keys of {@link MessageKeys}) tells why.
 */
public class OrgMemberImportException extends LMException {

    private static final long serialVersionUID = 1L;

    public OrgMemberImportException(String key, Class<?> owner) {
        super(key, owner);
    }
}
