/*
 * Holds a user row with plain accessors, builds its EntityRef from userId and username, and gives
 * users that have an id equality by that id. grps is preset, so groups can be added without a
 * setter call.
 */
package com.vmware.vcloud.common.model;

import java.util.HashSet;
import java.util.Set;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A local or LDAP user (table users), with the groups it belongs to.
 */
public class IntegratedUserModel {

   private BaseObjectId userId;
   private String username;
   private String fullname;
   private String email;
   private String phone;
   private String im;
   /**
    * Kept as the string given; any encoding is up to the caller.
    */
   private String password;
   /**
    * Only a flag here; nothing in this class reads it to change behavior.
    */
   private boolean external;
   private String nameInSource;
   private BaseObjectId sourceId;
   private boolean enableAlerts;
   private String alertEmail;
   private String subjectPrefix;
   /**
    * The array is stored and returned as is, not copied, so changes a caller makes to it show
    * through.
    */
   private byte[] tokenKey;
   /**
    * Starts as an empty HashSet, unlike FederatedUserModel.grps, which starts null.
    */
   private Set<Group> grps = new HashSet<Group>();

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

   public byte[] getTokenKey() {
      return tokenKey;
   }

   public void setTokenKey(byte[] tokenKey) {
      this.tokenKey = tokenKey;
   }

   public Set<Group> getGrps() {
      return grps;
   }

   public void setGrps(Set<Group> grps) {
      this.grps = grps;
   }

   public EntityRef createEntityRef() {
      // Uses the same entity type string as FederatedUserModel, so both kinds of user name
      // themselves alike; username becomes the ref's name, and a null userId gives a null ref id.
      return new EntityRef(userId == null ? null : userId.toString(), "com.vmware.vcloud.entity.user", username);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof IntegratedUserModel)) {
         return false;
      }
      BaseObjectId id = getUserId();
      // Only userId counts; two users without an id are equal only when they are the same
      // instance.
      return id != null && id.equals(((IntegratedUserModel) o).getUserId());
   }

   @Override
   public int hashCode() {
      BaseObjectId id = getUserId();
      // With a null userId the identity hash is used, so the hash changes once userId is set; set
      // it before adding the user to Group.users or another hash-based set.
      return id != null ? id.hashCode() : System.identityHashCode(this);
   }
}
