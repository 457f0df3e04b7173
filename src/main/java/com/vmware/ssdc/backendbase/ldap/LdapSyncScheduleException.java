/*
 * An LdapException that carries only an explanation text, for a schedule refused because its
 * repeat interval is not positive.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when the LDAP sync schedule has no positive repeat interval.
 */
public class LdapSyncScheduleException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapSyncScheduleException(String explanation)
    {
        super(explanation);
    }
}
