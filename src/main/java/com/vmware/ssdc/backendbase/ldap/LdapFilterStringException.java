package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.util.S;

/**
 * Thrown when attempting to query LDAP with a null or otherwise invalid attribute or value.
 * 
 */
public class LdapFilterStringException extends LdapException
{
    /**
     * Fixed message for a null attribute.
     */
    public LdapFilterStringException()
    {
        super(S.__("Cannot search LDAP with a null attribute."));
    }

    public LdapFilterStringException(String attr)
    {
        super(S.__("Invalid value for LDAP attribute %1$s.", attr));
    }

    /**
     * The format places val at %1$s and attr at %2$s, the reverse of the parameter order.
     */
    public LdapFilterStringException(String attr, String val)
    {
        super(S.__("Invalid value %1$s for LDAP attribute %2$s.", val, attr));
    }
}
