/*
 * Exception for failed LDAP search, modify or delete operations; it adds no state to LdapException
 * and only passes messages and causes through.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.util.LString;

/**
 * Thrown when an LDAP query fails at searching, modifying or deleting.
 * 
 */
public class LdapCommunicationException extends LdapException
{
    public LdapCommunicationException()
    {
    }

    public LdapCommunicationException(String explanation)
    {
        super(explanation);
    }

    /**
     * Builds the message with toString, unlike the LString-and-cause constructor, which uses
     * toUserLocaleString; a null explanation throws NullPointerException.
     */
    public LdapCommunicationException(LString explanation)
    {
        super(explanation.toString());
    }

    public LdapCommunicationException(String explanation, Throwable cause)
    {
        super(explanation, cause);
    }

    public LdapCommunicationException(LString explanation, Throwable cause)
    {
        super(explanation.toUserLocaleString(), cause);
    }

    public LdapCommunicationException(Throwable cause)
    {
        super(cause);
    }
}
