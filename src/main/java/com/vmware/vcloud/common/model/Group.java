/*
 * Holds a group row with accessors, and gives groups that have an id equality by that id, as
 * IntegratedUserModel does for users.
 */
package com.vmware.vcloud.common.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A local or LDAP group (table groups). users is the inverse side of IntegratedUserModel.grps.
 */
public class Group {

   private BaseObjectId id;
   private String name;
   private String description;
   private String nameInSource;
   private BaseObjectId sourceId;
   /**
    * Preset to an empty HashSet, so getUsers returns null only after setUsers is given null.
    */
   private Set<IntegratedUserModel> users = new HashSet<IntegratedUserModel>();

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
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

   public Set<IntegratedUserModel> getUsers() {
      return users;
   }

   public void setUsers(Set<IntegratedUserModel> users) {
      this.users = users;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof Group)) {
         return false;
      }
      BaseObjectId id = getId();
      // Name, description and source play no part; without an id, only the same instance is equal.
      return id != null && id.equals(((Group) o).getId());
   }

   @Override
   public int hashCode() {
      BaseObjectId id = getId();
      // The identity fallback makes the hash change when an id is assigned, so assign the id
      // before adding the group to a hash-based set such as IntegratedUserModel.grps.
      return id != null ? id.hashCode() : System.identityHashCode(this);
   }
}
