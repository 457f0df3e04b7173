/*
 * An LdapException that carries only the caller's explanation text; it is raised to refuse an
 * organization's own sync.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when an organization that uses the system LDAP asks for a sync of its own.
 */
public class IllegalSystemLdapSyncException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public IllegalSystemLdapSyncException(String explanation)
    {
        super(explanation);
    }
}
