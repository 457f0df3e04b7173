/*
 * Holds configurable LDAP attribute names for user and group entries, each set and read through
 * its own setter and getter. getAllUserAttributes and getAllGroupAttributes gather a fixed subset
 * of these fields into arrays in a set order, passing them through removeNull so blank entries
 * drop out. Some fields, such as userNameRegex, userGroupBackLink, groupMembership and
 * groupBackLinkIdentifier, are reachable only through their own getters and never appear in either
 * array.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class LdapAttributeMapper
{
    /**
     * Every field starts null and stays null until its setter runs; the aggregate getters tolerate
     * this by filtering blanks.
     */
    private String userObjectClass;
    private String userObjectIdentifier;
    private String userName;
    private String userNameRegex;
    private String userEmail;
    private String userDisplayname;
    private String userGivenname;
    private String userSurname;
    private String userTelephone;
    private String userGroupMembershipIdentifier;
    private String userGroupBackLink;
    private String groupObjectClass;
    private String groupObjectIdentifier;
    private String groupName;
    private String groupMembership;
    private String groupGroupMembershipIdentifier;
    private String groupBackLinkIdentifier;
    
    public static final String DN = "DN";
    public static final String LDAP_WILDCARD = "*";
    public static final String OBJECT_CLASS = "objectClass";
    
    public String getUserObjectClass() 
    {
        return userObjectClass;
    }
    
    public void setUserObjectClass(String userObjectClass) 
    {
        this.userObjectClass = userObjectClass;
    }
  
    public String getUserObjectIdentifier() 
    {
        return userObjectIdentifier;
    }
    
    public void setUserObjectIdentifier(String userObjectIdentifier) 
    {
        this.userObjectIdentifier = userObjectIdentifier;
    }
    
    public String getUserName()
    {
        return this.userName;
    }
    
    public void setUserName(String userName) 
    {
        this.userName = userName;
    }

    public String getUserNameRegex() 
    {
        return this.userNameRegex;
    }
    
    public void setUserNameRegex(String userNameRegex) 
    {
        this.userNameRegex = userNameRegex;
    }
    
    public String getUserEmail()
    {
        return this.userEmail;
    }
    
    public void setUserEmail(String userEmail) 
    {
        this.userEmail = userEmail;
    }
    
    public String getUserDisplayname()
    {
        return this.userDisplayname;
    }
    
    public void setUserDisplayname(String userDisplayname) 
    {
        this.userDisplayname = userDisplayname;
    }

    public String getUserGivenname()
    {
        return this.userGivenname;
    }
    
    public void setUserGivenname(String userGivenname) 
    {
        this.userGivenname = userGivenname;
    }

    public String getUserSurname()
    {
        return this.userSurname;
    }
    
    public void setUserSurname(String userSurname)
    {
        this.userSurname = userSurname;
    }
    
    public String getUserTelephone()
    {
        return this.userTelephone;
    }
    
    public void setUserTelephone(String userTelephone) 
    {
        this.userTelephone = userTelephone;
    }
    
    public String getUserGroupMembershipIdentifier()
    {
        return this.userGroupMembershipIdentifier;
    }
    
    public void setUserGroupMembershipIdentifier(String userGroupMembershipIdentifier) 
    {
        this.userGroupMembershipIdentifier = userGroupMembershipIdentifier;
    }

    public String getUserGroupBackLink()
    {
        return this.userGroupBackLink;
    }
    
    public void setUserGroupBackLink(String userGroupBackLink) 
    {
        this.userGroupBackLink = userGroupBackLink;
    }
    
    public String getGroupObjectClass() 
    {
        return groupObjectClass;
    }
    
    public void setGroupObjectClass(String groupObjectClass) 
    {
        this.groupObjectClass = groupObjectClass;
    }
  
    public String getGroupObjectIdentifier() 
    {
        return groupObjectIdentifier;
    }
    
    public void setGroupObjectIdentifier(String groupObjectIdentifier) 
    {
        this.groupObjectIdentifier = groupObjectIdentifier;
    }
    
    public String getGroupName()
    {
        return this.groupName;
    }
    
    public void setGroupName(String groupName) 
    {
        this.groupName = groupName;
    }

    public String getGroupMembership()
    {
        return this.groupMembership;
    }
    
    public void setGroupMembership(String groupMembership) 
    {
        this.groupMembership = groupMembership ;
    }
 
    public String getGroupGroupMembershipIdentifier()
    {
        return this.groupGroupMembershipIdentifier;
    }
    
    public void setGroupGroupMembershipIdentifier(String groupGroupMembershipIdentifier) 
    {
        this.groupGroupMembershipIdentifier = groupGroupMembershipIdentifier;
    }

    public String getGroupBackLinkIdentifier()
    {
        return this.groupBackLinkIdentifier;
    }
    
    public void setGroupBackLinkIdentifier(String groupBackLinkIdentifier) 
    {
        this.groupBackLinkIdentifier = groupBackLinkIdentifier;
    }
    
    /**
     * Returns group name, object class, object identifier and group-membership identifier in that
     * order, skipping blanks; with only groupName "cn" and groupObjectClass "group" set, the
     * result is {"cn", "group"}.
     */
    public String[] getAllGroupAttributes()
    {
        return removeNull(new String[] {getGroupName(),
                getGroupObjectClass(),
                getGroupObjectIdentifier(),
                getGroupGroupMembershipIdentifier()});
    }

    /**
     * Gathers nine user values in the order display name, email, given name, object class, object
     * identifier, surname, telephone, user name and group-membership identifier; unset ones are
     * dropped, so positions shift and callers cannot index the result by field.
     */
    public String[] getAllUserAttributes()
    {        
        return removeNull(new String[] {getUserDisplayname(),
                getUserEmail(),
                getUserGivenname(),
                getUserObjectClass(),
                getUserObjectIdentifier(),
                getUserSurname(),
                getUserTelephone(),
                getUserName(),
                getUserGroupMembershipIdentifier()});
    }

    /**
     * StringUtils.isEmpty is true for null and "" but false for whitespace, so " " is kept; the
     * result keeps input order, is never null and has length zero when every entry is blank.
     */
    private String[] removeNull(String[] attribs) {
        ArrayList<String> list = new ArrayList<String>();
        for (String attrib: attribs)
        {
            if (!StringUtils.isEmpty(attrib))
            {
                list.add(attrib);
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
