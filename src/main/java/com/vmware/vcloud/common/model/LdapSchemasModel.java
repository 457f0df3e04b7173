/*
 * Exposes one directory schema through getters only. With no setters and no constructor, code in
 * this class never changes the values, and a field that is never filled reads null, or 0 for
 * schemaId.
 */
package com.vmware.vcloud.common.model;

/**
 * A predefined directory schema (read only): the attribute and object-class names of user and
 * group entries for one kind of directory server.
 */
public class LdapSchemasModel {

   /**
    * schemaId is a primitive int, so it reads 0 rather than null when unset.
    */
   private int schemaId;
   private String name;
   /**
    * provider is a free string naming the kind of directory; nothing here checks it against a
    * list.
    */
   private String provider;
   /**
    * The user fields mirror LdapProviderModel.UserAttributes, with userUsername in place of that
    * holder's userName, so a schema's names can be copied across field by field.
    */
   private String userObjectClass;
   private String userObjectIdentifier;
   private String userUsername;
   private String userEmail;
   private String userDisplayname;
   private String userGivenname;
   private String userSurname;
   private String userTelephone;
   private String userGroupMembershipIdentifier;
   private String userGroupBackLink;
   /**
    * The group fields carry the same names as LdapProviderModel.GroupAttributes.
    */
   private String groupObjectClass;
   private String groupObjectIdentifier;
   private String groupName;
   private String groupMembership;
   private String groupGroupMembershipIdentifier;
   private String groupBackLinkIdentifier;

   public int getSchemaId() {
      return schemaId;
   }

   public String getName() {
      return name;
   }

   public String getProvider() {
      return provider;
   }

   public String getUserObjectClass() {
      return userObjectClass;
   }

   public String getUserObjectIdentifier() {
      return userObjectIdentifier;
   }

   public String getUserUsername() {
      return userUsername;
   }

   public String getUserEmail() {
      return userEmail;
   }

   public String getUserDisplayname() {
      return userDisplayname;
   }

   public String getUserGivenname() {
      return userGivenname;
   }

   public String getUserSurname() {
      return userSurname;
   }

   public String getUserTelephone() {
      return userTelephone;
   }

   public String getUserGroupMembershipIdentifier() {
      return userGroupMembershipIdentifier;
   }

   public String getUserGroupBackLink() {
      return userGroupBackLink;
   }

   public String getGroupObjectClass() {
      return groupObjectClass;
   }

   public String getGroupObjectIdentifier() {
      return groupObjectIdentifier;
   }

   public String getGroupName() {
      return groupName;
   }

   public String getGroupMembership() {
      return groupMembership;
   }

   public String getGroupGroupMembershipIdentifier() {
      return groupGroupMembershipIdentifier;
   }

   public String getGroupBackLinkIdentifier() {
      return groupBackLinkIdentifier;
   }
}
