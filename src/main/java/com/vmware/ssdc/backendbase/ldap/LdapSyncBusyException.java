/*
 * An LdapException that carries only an explanation text, for a sync refused because the
 * provider's lock is held.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when the LDAP provider is already locked by another sync.
 */
public class LdapSyncBusyException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapSyncBusyException(String explanation)
    {
        super(explanation);
    }
}
