/*
 * A plain serializable bean of ten independent strings, each with a getter and a setter that store
 * and return the value unchanged. Nothing is validated, trimmed or defaulted, so every field is
 * null until its setter runs, and null or empty values are accepted as given.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The LDAP attribute names that hold each property of a user.
 */
public class LdapUserAttributes implements Serializable {

   /**
    * Serialization checks this fixed id instead of a computed one, so it must be raised whenever a
    * field change makes older serialized copies unreadable.
    */
   private static final long serialVersionUID = 1L;

   /**
    * No setter reads or changes another field, so a caller that fills only some attributes leaves
    * the rest null, and readers must handle each null on its own.
    */
   private String userDisplayname;
   private String userEmail;
   private String userGivenname;
   private String userGroupMembershipIdentifier;
   private String userObjectClass;
   private String userObjectIdentifier;
   private String userSurname;
   private String userTelephone;
   private String userName;
   /**
    * Like the others, it keeps no link to userGroupMembershipIdentifier; the two are set
    * separately.
    */
   private String userGroupBackLink;

   public String getUserDisplayname() {
      return userDisplayname;
   }

   public void setUserDisplayname(String userDisplayname) {
      this.userDisplayname = userDisplayname;
   }

   public String getUserEmail() {
      return userEmail;
   }

   public void setUserEmail(String userEmail) {
      this.userEmail = userEmail;
   }

   public String getUserGivenname() {
      return userGivenname;
   }

   public void setUserGivenname(String userGivenname) {
      this.userGivenname = userGivenname;
   }

   public String getUserGroupMembershipIdentifier() {
      return userGroupMembershipIdentifier;
   }

   public void setUserGroupMembershipIdentifier(String userGroupMembershipIdentifier) {
      this.userGroupMembershipIdentifier = userGroupMembershipIdentifier;
   }

   public String getUserObjectClass() {
      return userObjectClass;
   }

   public void setUserObjectClass(String userObjectClass) {
      this.userObjectClass = userObjectClass;
   }

   public String getUserObjectIdentifier() {
      return userObjectIdentifier;
   }

   public void setUserObjectIdentifier(String userObjectIdentifier) {
      this.userObjectIdentifier = userObjectIdentifier;
   }

   public String getUserSurname() {
      return userSurname;
   }

   public void setUserSurname(String userSurname) {
      this.userSurname = userSurname;
   }

   public String getUserTelephone() {
      return userTelephone;
   }

   public void setUserTelephone(String userTelephone) {
      this.userTelephone = userTelephone;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getUserGroupBackLink() {
      return userGroupBackLink;
   }

   public void setUserGroupBackLink(String userGroupBackLink) {
      this.userGroupBackLink = userGroupBackLink;
   }
}
