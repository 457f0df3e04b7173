/*
 * Signals a failed LDAP sync and always carries the fixed message "LDAP_SYNC_ERROR".
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when LdapSync fails.
 * 
 */
public class LdapSyncException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapSyncException()
    {
        super("LDAP_SYNC_ERROR");
    }
}
