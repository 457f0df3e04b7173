/*
 * Unchecked base class for LDAP failures, so callers need no throws clauses; the LString
 * constructors turn their argument into a message with toUserLocaleString, and a null LString
 * throws NullPointerException.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.util.LString;

/**
 * Superclass of all LDAP-related exceptions.
 * 
 */
public class LdapException extends RuntimeException
{
    public LdapException()
    {
    }

    public LdapException(String explanation)
    {
        super(explanation);
    }

    public LdapException(LString explanation)
    {
        super(explanation.toUserLocaleString());
    }

    public LdapException(String explanation, Throwable cause)
    {
        super(explanation, cause);
    }

    public LdapException(LString explanation, Throwable cause)
    {
        super(explanation.toUserLocaleString(), cause);
    }

    public LdapException(Throwable cause)
    {
        super(cause);
    }
}
