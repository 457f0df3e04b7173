/*
 * A read-only view of a directory group; LdapGroup builds one from an entry map and turns missing
 * attributes into empty strings.
 */
package com.vmware.ssdc.backendbase.ldap.interfaces;

/**
 * A group entry read from an LDAP directory.
 */
public interface ILdapGroup
{
    String getDistinguishedName();

    String getName();

    String getObjectIdentifier();

    /**
     * The value that the membership attribute of a parent group holds for this group.
     */
    String getGroupMembershipIdentifier();
}
