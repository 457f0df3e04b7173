/*
 * An LdapException whose message is an error key rather than display text; it can wrap the
 * decoding failure as its cause.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when a Kerberos (SSPI) token cannot be decoded. The message is the error key, e.g.
 * SSPI_KEYTAB_ERROR.
 */
public class SspiException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public SspiException(String key)
    {
        super(key);
    }

    public SspiException(Throwable cause, String key)
    {
        super(key, cause);
    }
}
