/*
 * Mutable holder for one right whose identity for equals and hashCode is the right id alone;
 * createEntityRef turns it into an EntityRef carrying the id string, a fixed right entity type and
 * the name.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A right (table rights).
 */
public class Rights {

   private BaseObjectId rightId;
   private String name;
   private String description;
   private String category;
   private String serviceNamespace;
   private String bundleKey;
   private boolean readonly;

   public BaseObjectId getRightId() {
      return rightId;
   }

   public void setRightId(BaseObjectId rightId) {
      this.rightId = rightId;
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

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public String getServiceNamespace() {
      return serviceNamespace;
   }

   public void setServiceNamespace(String serviceNamespace) {
      this.serviceNamespace = serviceNamespace;
   }

   public String getBundleKey() {
      return bundleKey;
   }

   public void setBundleKey(String bundleKey) {
      this.bundleKey = bundleKey;
   }

   public boolean isReadonly() {
      return readonly;
   }

   public void setReadonly(boolean readonly) {
      this.readonly = readonly;
   }

   public EntityRef createEntityRef() {
      // A null id gives a reference with a null id instead of throwing, and the right's name
      // becomes the reference name.
      return new EntityRef(rightId == null ? null : rightId.toString(), "com.vmware.vcloud.entity.right", name);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // An instanceof test rather than an exact class check lets subclass instances compare by id
      // as well.
      if (!(o instanceof Rights)) {
         return false;
      }
      BaseObjectId id = getRightId();
      // Two rights with null ids are never equal unless they are the same object, so unsaved
      // rights stay separate entries in a set such as Role.rightses.
      return id != null && id.equals(((Rights) o).getRightId());
   }

   @Override
   public int hashCode() {
      BaseObjectId id = getRightId();
      // The identity hash keeps hashCode consistent with equals while the id is null; the hash
      // changes once the id is set, so set the id before putting a right into a hash-based
      // collection.
      return id != null ? id.hashCode() : System.identityHashCode(this);
   }
}
