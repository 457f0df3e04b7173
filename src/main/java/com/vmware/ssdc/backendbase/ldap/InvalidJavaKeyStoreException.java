/*
 * An LdapException with a fixed message and no cause, so the underlying keystore error is not
 * attached.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when the LDAP keystore cannot be opened with its password.
 */
public class InvalidJavaKeyStoreException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public InvalidJavaKeyStoreException()
    {
        super("The LDAP keystore or its password is not valid.");
    }
}
