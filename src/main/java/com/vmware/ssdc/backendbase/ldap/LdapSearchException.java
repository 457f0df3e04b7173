/*
 * An LdapException built either around the NamingException of a failed search or from a text
 * explaining that the number of results was wrong.
 */
package com.vmware.ssdc.backendbase.ldap;

import javax.naming.NamingException;

/**
 * Thrown when an LDAP search fails or finds more than the one entry it expects.
 */
public class LdapSearchException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapSearchException(NamingException cause)
    {
        super(cause);
    }

    public LdapSearchException(String explanation)
    {
        super(explanation);
    }
}
