/*
 * An LdapException with a fixed message and no cause, raised when the LDAPS settings name both
 * trust sources at once.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when LDAP settings give both an SSL certificate and a keystore.
 */
public class LdapsParameterException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapsParameterException()
    {
        super("Give either an SSL certificate or a keystore for LDAPS, not both.");
    }
}
