/*
 * A read-only view of a directory user: its attributes as strings, plus the groups it belongs to,
 * which getGroups returns as ILdapGroup views.
 */
package com.vmware.ssdc.backendbase.ldap.interfaces;

import java.util.List;

/**
 * A user entry read from an LDAP directory.
 */
public interface ILdapUser
{
    String getDisplayName();

    String getDistinguishedName();

    String getEmail();

    String getGivenName();

    String getSurname();

    String getPhone();

    String getUsername();

    String getObjectIdentifier();

    /**
     * The value that the membership attribute of a group holds for this user.
     */
    String getGroupMembershipIdentifier();

    List<ILdapGroup> getGroups();
}
