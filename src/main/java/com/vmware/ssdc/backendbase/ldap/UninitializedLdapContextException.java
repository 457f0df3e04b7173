/*
 * An LdapException with the caller's explanation, raised instead of running a search without a
 * connected context.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when a search runs on a provider whose LDAP context was never connected.
 */
public class UninitializedLdapContextException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public UninitializedLdapContextException(String explanation)
    {
        super(explanation);
    }
}
