/*
 * Turns one directory entry map into a read-only ILdapGroup. The constructor copies four single
 * values out once. The LdapAttributeMapper supplies the attribute names, so different directory
 * schemas fill the same fields. The getters only return what the constructor stored, and none of
 * them returns null.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapGroup;

import java.util.Map;

import javax.naming.directory.Attribute;

public class LdapGroup implements ILdapGroup {

    private String name;
    private String distinguishedName;
    private String uid;
    private String groupId;

    /**
     * Reads the attributes named by the mapper from an entry map built by
     * LdapUtility.getAttributesMap. Missing attributes become "", never null.
     */
    public LdapGroup(Map<String, Attribute> entry, LdapAttributeMapper mapper)
    {
        name              = LdapUtility.singleValuePropertyToString(entry, mapper.getGroupName());
        // The DN comes from the fixed key under which LdapObjectFactory stores the full
        // distinguished name, not from the mapper.
        distinguishedName = LdapUtility.singleValuePropertyToString(entry, LdapAttributeMapper.DN);
        uid               = LdapUtility.singleValuePropertyToString(entry, mapper.getGroupObjectIdentifier());
        // Stored separately from the object identifier, because a parent group's membership
        // attribute may refer to this group by a different value.
        groupId           = LdapUtility.singleValuePropertyToString(entry, mapper.getGroupGroupMembershipIdentifier());
    }

    @Override
    public String getDistinguishedName() {
        return distinguishedName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getObjectIdentifier() {
        return uid;
    }

    @Override
    public String getGroupMembershipIdentifier() {
        return groupId;
    }
}
