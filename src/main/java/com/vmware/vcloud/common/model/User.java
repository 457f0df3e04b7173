/*
 * Mutable holder with one field per user column, shared by local and federated users. It has no
 * behaviour beyond its accessors and createEntityRef, which builds an EntityRef from the user id
 * and username under a fixed user entity type. The fields are independent: nothing here keeps
 * external, sourceId, nameInSource, orgId and providerType consistent with one another, and every
 * reference field stays null until its setter is called.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;

/**
 * Any user, local or federated, as one read-only row of the view user_view: the integrated users
 * of table users and the federated users of table federated_user. Writes go through
 * IntegratedUserModel or FederatedUserModel.
 */
public class User {

   private BaseObjectId userId;
   private String username;
   private String fullname;
   private String email;
   private String phone;
   private String im;
   /**
    * Holds whatever password value is set; this class neither transforms nor checks it.
    */
   private String password;
   /**
    * Defaults to false; nameInSource and sourceId default to null and are set independently of
    * this flag.
    */
   private boolean external;
   private String nameInSource;
   private BaseObjectId sourceId;
   /**
    * The alert settings are stored as given; setting enableAlerts to false does not clear
    * alertEmail or subjectPrefix.
    */
   private boolean enableAlerts;
   private String alertEmail;
   private String subjectPrefix;
   private boolean isDefaultCached;
   /**
    * The byte array is stored and returned by reference, so a caller that changes the array it
    * passed in or got back also changes this user's token key.
    */
   private byte[] tokenKey;
   private BaseObjectId orgId;
   /**
    * Null until set; createEntityRef does not read it.
    */
   private IdentityProviderType providerType;

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getFullname() {
      return fullname;
   }

   public void setFullname(String fullname) {
      this.fullname = fullname;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getPhone() {
      return phone;
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }

   public String getIm() {
      return im;
   }

   public void setIm(String im) {
      this.im = im;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public boolean isExternal() {
      return external;
   }

   public void setExternal(boolean external) {
      this.external = external;
   }

   public String getNameInSource() {
      return nameInSource;
   }

   public void setNameInSource(String nameInSource) {
      this.nameInSource = nameInSource;
   }

   public BaseObjectId getSourceId() {
      return sourceId;
   }

   public void setSourceId(BaseObjectId sourceId) {
      this.sourceId = sourceId;
   }

   public boolean isEnableAlerts() {
      return enableAlerts;
   }

   public void setEnableAlerts(boolean enableAlerts) {
      this.enableAlerts = enableAlerts;
   }

   public String getAlertEmail() {
      return alertEmail;
   }

   public void setAlertEmail(String alertEmail) {
      this.alertEmail = alertEmail;
   }

   public String getSubjectPrefix() {
      return subjectPrefix;
   }

   public void setSubjectPrefix(String subjectPrefix) {
      this.subjectPrefix = subjectPrefix;
   }

   /**
    * The getter is named isIsDefaultCached because the field itself is named isDefaultCached.
    */
   public boolean isIsDefaultCached() {
      return isDefaultCached;
   }

   public void setIsDefaultCached(boolean isDefaultCached) {
      this.isDefaultCached = isDefaultCached;
   }

   public byte[] getTokenKey() {
      return tokenKey;
   }

   public void setTokenKey(byte[] tokenKey) {
      this.tokenKey = tokenKey;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public IdentityProviderType getProviderType() {
      return providerType;
   }

   public void setProviderType(IdentityProviderType providerType) {
      this.providerType = providerType;
   }

   public EntityRef createEntityRef() {
      // A null userId yields a reference with a null id; the username, not the full name, becomes
      // the reference name.
      return new EntityRef(userId == null ? null : userId.toString(), "com.vmware.vcloud.entity.user", username);
   }
}
