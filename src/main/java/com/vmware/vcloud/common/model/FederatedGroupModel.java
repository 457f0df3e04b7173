/*
 * Holds a group row and its user set, and makes groups that have an id equal by that id alone.
 */
package com.vmware.vcloud.common.model;

import java.util.Set;

/**
 * A group known from a SAML identity provider (table federated_group). groupId is the group's name
 * at the provider; users is the inverse side of FederatedUserModel.grps.
 */
public class FederatedGroupModel {

   private BaseObjectId id;
   private BaseObjectId providerId;
   private String groupId;
   /**
    * Starts null, unlike the set in Group, until setUsers is called.
    */
   private Set<FederatedUserModel> users;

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

   public String getGroupId() {
      return groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public Set<FederatedUserModel> getUsers() {
      return users;
   }

   public void setUsers(Set<FederatedUserModel> users) {
      this.users = users;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof FederatedGroupModel)) {
         return false;
      }
      BaseObjectId id = getId();
      // A group without an id equals only itself, through the identity check above; providerId and
      // groupId play no part.
      return id != null && id.equals(((FederatedGroupModel) o).getId());
   }

   @Override
   public int hashCode() {
      BaseObjectId id = getId();
      // Falls back to the identity hash while id is null, so the hash changes once an id is set; a
      // group put in a HashSet before that may no longer be found.
      return id != null ? id.hashCode() : System.identityHashCode(this);
   }
}
