/*
 * Wraps any search failure in an LMException keyed MEMBER_SOURCE_SEARCH_ERROR, passing the cause
 * first and null as the last constructor argument.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.util.LMException;

/**
 * Thrown when searching a member source (such as LDAP) for users or groups fails; the failure is
 * kept as the cause.
 */
public class MemberSourceSearchException extends LMException {

    private static final long serialVersionUID = 1L;

    public MemberSourceSearchException(Exception cause) {
        super(cause, MessageKeys.MEMBER_SOURCE_SEARCH_ERROR, MemberSourceSearchException.class, null);
    }
}
