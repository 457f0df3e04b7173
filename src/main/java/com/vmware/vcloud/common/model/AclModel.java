/*
 * Pairs an AclId, which names member, object type and object, with the id of the granted role; it
 * has plain accessors and no equality of its own.
 */
package com.vmware.vcloud.common.model;

/**
 * One ACL row: the sharing role an org member holds on an object.
 */
public class AclModel {

   private AclId id;
   private BaseObjectId roleId;

   public AclId getId() {
      return id;
   }

   public void setId(AclId id) {
      this.id = id;
   }

   public BaseObjectId getRoleId() {
      return roleId;
   }

   public void setRoleId(BaseObjectId roleId) {
      this.roleId = roleId;
   }
}
