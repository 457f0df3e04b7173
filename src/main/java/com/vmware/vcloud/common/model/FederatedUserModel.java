/*
 * Holds a federated user row with plain accessors and builds its EntityRef. It defines no equals
 * or hashCode, so users compare by identity, including in FederatedGroupModel.users.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;
import java.util.Set;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A user known from a SAML identity provider (table federated_user). userId is the user's name at
 * the provider; grps is the owning side of the membership table federated_user_group.
 */
public class FederatedUserModel {

   private BaseObjectId id;
   private BaseObjectId providerId;
   private String userId;
   /**
    * Only stored here; nothing in this class updates it.
    */
   private Date lastAccess;
   private String emailAddress;
   private String fullName;
   /**
    * Starts null until setGrps is called, unlike the preset set of IntegratedUserModel.
    */
   private Set<FederatedGroupModel> grps;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public BaseObjectId getProviderId() {
      return providerId;
   }

   public void setProviderId(BaseObjectId providerId) {
      this.providerId = providerId;
   }

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public Date getLastAccess() {
      return lastAccess;
   }

   public void setLastAccess(Date lastAccess) {
      this.lastAccess = lastAccess;
   }

   public String getEmailAddress() {
      return emailAddress;
   }

   public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
   }

   public String getFullName() {
      return fullName;
   }

   public void setFullName(String fullName) {
      this.fullName = fullName;
   }

   public Set<FederatedGroupModel> getGrps() {
      return grps;
   }

   public void setGrps(Set<FederatedGroupModel> grps) {
      this.grps = grps;
   }

   public EntityRef createEntityRef() {
      // Uses the same entity type string as IntegratedUserModel, with the provider-side userId as
      // name and a null ref id while id is unset; providerId is not part of the ref.
      return new EntityRef(id == null ? null : id.toString(), "com.vmware.vcloud.entity.user", userId);
   }
}
