/*
 * Turns the CertificateException from reading the certificate into an LdapException with a fixed
 * message, and keeps the original exception as its cause.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.security.cert.CertificateException;

/**
 * Thrown when the LDAP server certificate cannot be read as an X.509 certificate.
 */
public class InvalidX509CertificateException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public InvalidX509CertificateException(CertificateException cause)
    {
        super("The LDAP SSL certificate is not a valid X.509 certificate.", cause);
    }
}
