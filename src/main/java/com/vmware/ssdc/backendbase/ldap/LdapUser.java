/*
 * Builds a read-only snapshot of one directory user from an attribute map, reading each field
 * through the attribute name the mapper configures. Group lookup is not stored; it is handed back
 * to the provider on each call.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapGroup;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapProvider;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapUser;

import java.util.List;
import java.util.Map;

import javax.naming.directory.Attribute;

import org.apache.commons.lang.StringUtils;

public class LdapUser implements ILdapUser {

    private String displayName;
    private String distinguishedName;
    private String email;
    private String givenName;
    private String surName;
    private String phone;
    private String userName;
    private String uid;
    private String groupId;
    /**
     * Used only by getGroups; it is kept so the user can ask its source directory for memberships
     * later.
     */
    ILdapProvider provider;

    
    public LdapUser(Map<String, Attribute> entry, LdapAttributeMapper mapper, ILdapProvider provider)
    {
        // singleValuePropertyToString yields "" for a missing or empty attribute, so these fields
        // hold "" rather than null.
        displayName    = LdapUtility.singleValuePropertyToString(entry, mapper.getUserDisplayname());
        // Read from the "DN" key that getAttributesMap adds from the entry's name, not from a
        // mapped attribute.
        distinguishedName    = LdapUtility.singleValuePropertyToString(entry, "DN");
        email          = LdapUtility.singleValuePropertyToString(entry, mapper.getUserEmail());
        givenName      = LdapUtility.singleValuePropertyToString(entry, mapper.getUserGivenname());
        surName        = LdapUtility.singleValuePropertyToString(entry, mapper.getUserSurname());
        phone          = LdapUtility.singleValuePropertyToString(entry, mapper.getUserTelephone());
        // With a regex set, the first value matching the whole pattern wins; one capture group
        // returns just that group, so "u:(\w+)" turns "u:abc" into "abc".
        userName       = StringUtils.isBlank(mapper.getUserNameRegex()) ?
                    LdapUtility.singleValuePropertyToString(entry, mapper.getUserName()) :
                    LdapUtility.multiValuePropertyToString(entry, mapper.getUserName(), mapper.getUserNameRegex());
        uid            = LdapUtility.singleValuePropertyToString(entry, mapper.getUserObjectIdentifier());
        groupId        = LdapUtility.singleValuePropertyToString(entry, mapper.getUserGroupMembershipIdentifier());
        this.provider  = provider;
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDistinguishedName() {
        return distinguishedName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getGivenName() {
        return givenName;
    }

    @Override
    public String getSurname() {
        return surName;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getUsername() {
        return userName;
    }

    @Override
    public String getObjectIdentifier() {
        return uid;
    }

    @Override
    public String getGroupMembershipIdentifier() {
        return groupId;
    }

    @Override
    public List<ILdapGroup> getGroups() {
        // Not cached: each call queries the provider again, passing this user so it can use the
        // stored identifiers.
        return provider.getGroupsForUser(this);
    }

}
