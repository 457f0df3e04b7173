/*
 * Maps each member provider kind to a fixed integer code and back; fromValue scans the constants
 * and throws IllegalArgumentException carrying the unmatched code as its message.
 */
package com.vmware.ssdc.backendbase.interfaces;

public enum MemberProviderType 
{
	LOCAL(1),
    LDAP(2);       

    private int value;

    MemberProviderType(int value) 
    {
        this.value = value;
    }

    public Integer getValue() 
    {
        return value;
    }

	public static MemberProviderType fromValue(int v) 
    {
    	for (MemberProviderType c: MemberProviderType.values()) 
    	{
    		if (c.getValue() == v) 
    		{
    			return c;
    		}
    	}
    	throw new IllegalArgumentException(Integer.toString(v));
    }
}
