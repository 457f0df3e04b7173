/*
 * A serializable bean of six attribute-name strings, all null until set. LdapSpec creates one as
 * its default group mappings. Each name is stored as given, so nothing here checks that the
 * attribute exists on the server.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The LDAP attribute names that hold each property of a group.
 */
public class LdapGroupAttributes implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * groupGroupMembershipIdentifier and groupMembership are separate fields with separate setters,
    * and setting one leaves the other untouched.
    */
   private String groupGroupMembershipIdentifier;
   private String groupMembership;
   private String groupName;
   private String groupObjectClass;
   /**
    * groupObjectIdentifier and groupBackLinkIdentifier are also independent and may stay null
    * while the other names are set.
    */
   private String groupObjectIdentifier;
   private String groupBackLinkIdentifier;

   public String getGroupGroupMembershipIdentifier() {
      return groupGroupMembershipIdentifier;
   }

   public void setGroupGroupMembershipIdentifier(String groupGroupMembershipIdentifier) {
      this.groupGroupMembershipIdentifier = groupGroupMembershipIdentifier;
   }

   public String getGroupMembership() {
      return groupMembership;
   }

   public void setGroupMembership(String groupMembership) {
      this.groupMembership = groupMembership;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getGroupObjectClass() {
      return groupObjectClass;
   }

   public void setGroupObjectClass(String groupObjectClass) {
      this.groupObjectClass = groupObjectClass;
   }

   public String getGroupObjectIdentifier() {
      return groupObjectIdentifier;
   }

   public void setGroupObjectIdentifier(String groupObjectIdentifier) {
      this.groupObjectIdentifier = groupObjectIdentifier;
   }

   public String getGroupBackLinkIdentifier() {
      return groupBackLinkIdentifier;
   }

   public void setGroupBackLinkIdentifier(String groupBackLinkIdentifier) {
      this.groupBackLinkIdentifier = groupBackLinkIdentifier;
   }
}
