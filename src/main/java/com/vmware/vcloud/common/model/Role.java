/*
 * Mutable holder for one role and the rights it grants; the rights set is held by reference
 * exactly as given, and createEntityRef builds an EntityRef from the role id and name under a
 * fixed role entity type.
 */
package com.vmware.vcloud.common.model;

import java.util.Set;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A role (table role) and the rights it grants (table role_right). roleType holds an
 * EnumRoleType value; a new role is an app role (100) until set otherwise.
 */
public class Role {

   private BaseObjectId roleId;
   private String name;
   private String description;
   /**
    * Boxed Integer, so setRoleType(null) is accepted and replaces the default.
    */
   private Integer roleType = 100;
   private boolean isReadonly;
   private String bundleKey;
   /**
    * Null until setRightses is called; membership relies on Rights.equals, which compares by right
    * id, so rights with null ids are all kept as separate entries.
    */
   private Set<Rights> rightses;

   public BaseObjectId getRoleId() {
      return roleId;
   }

   public void setRoleId(BaseObjectId roleId) {
      this.roleId = roleId;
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

   public Integer getRoleType() {
      return roleType;
   }

   public void setRoleType(Integer roleType) {
      this.roleType = roleType;
   }

   public boolean isIsReadonly() {
      return isReadonly;
   }

   public void setIsReadonly(boolean isReadonly) {
      this.isReadonly = isReadonly;
   }

   public String getBundleKey() {
      return bundleKey;
   }

   public void setBundleKey(String bundleKey) {
      this.bundleKey = bundleKey;
   }

   public Set<Rights> getRightses() {
      return rightses;
   }

   public void setRightses(Set<Rights> rightses) {
      this.rightses = rightses;
   }

   public EntityRef createEntityRef() {
      return new EntityRef(roleId == null ? null : roleId.toString(), "com.vmware.vcloud.entity.role", name);
   }
}
