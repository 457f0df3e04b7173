/*
 * Holds three settable parts and gives them value equality: equals and hashCode both treat each
 * part with null-safe handling, so two ids whose parts are all null are equal and hash to 0.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;

/**
 * The key of an ACL row: which org member holds a role on which object (object type value and
 * object id).
 */
public class AclId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId orgMemberId;
   private Integer objectType;
   private BaseObjectId objectId;

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public Integer getObjectType() {
      return objectType;
   }

   public void setObjectType(Integer objectType) {
      this.objectType = objectType;
   }

   public BaseObjectId getObjectId() {
      return objectId;
   }

   public void setObjectId(BaseObjectId objectId) {
      this.objectId = objectId;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof AclId)) {
         return false;
      }
      AclId other = (AclId) o;
      return eq(orgMemberId, other.orgMemberId) && eq(objectType, other.objectType)
            && eq(objectId, other.objectId);
   }

   /**
    * Null equals only null; otherwise a's own equals decides.
    */
   private static boolean eq(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode() {
      // Each part's hash is added, and the running sum is multiplied by 31 before the next part,
      // in the order equals checks them; a null part contributes 0.
      int h = orgMemberId == null ? 0 : orgMemberId.hashCode();
      h = h * 31 + (objectType == null ? 0 : objectType.hashCode());
      return h * 31 + (objectId == null ? 0 : objectId.hashCode());
   }
}
