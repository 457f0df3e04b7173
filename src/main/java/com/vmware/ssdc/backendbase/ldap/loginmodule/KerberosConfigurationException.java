/*
 * An unchecked wrapper, so checked errors from reading or editing the Kerberos configuration can
 * pass through callers that have no throws clause.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

/**
 * Thrown when the JVM's Kerberos configuration cannot be read or edited.
 */
public class KerberosConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KerberosConfigurationException(Exception cause) {
        super(cause);
    }
}
