/*
 * An immutable value for one sharing entry, built from a type and three ids. equals and hashCode
 * use the same three fields (type, object and member) and both treat two null fields as equal.
 * That keeps them consistent, so entries can serve as keys in hash sets and maps. The sharing role
 * is carried along but takes no part in identity.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * One entry of an object's sharing list: the object, the organization member it is shared with
 * and the sharing role granted. Two entries are equal when they name the same object and member,
 * whatever their roles, so a changed role shows up as the same entry with another role.
 */
public class AclItemInfo {

   private final ObjectType objectType;
   private final BaseObjectId objectId;
   private final BaseObjectId orgMemberId;
   private final BaseObjectId sharingRoleId;

   public AclItemInfo(ObjectType objectType, BaseObjectId objectId, BaseObjectId orgMemberId,
         BaseObjectId sharingRoleId) {
      this.objectType = objectType;
      this.objectId = objectId;
      this.orgMemberId = orgMemberId;
      this.sharingRoleId = sharingRoleId;
   }

   public ObjectType getObjectType() {
      return objectType;
   }

   public BaseObjectId getObjectId() {
      return objectId;
   }

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public BaseObjectId getSharingRoleId() {
      return sharingRoleId;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof AclItemInfo)) {
         return false;
      }
      AclItemInfo other = (AclItemInfo) obj;
      // objectType is compared by reference and the two ids through the null-safe helper;
      // sharingRoleId is deliberately not compared.
      return objectType == other.objectType && equal(objectId, other.objectId)
            && equal(orgMemberId, other.orgMemberId);
   }

   @Override
   public int hashCode() {
      // Folds the three equality fields together with the usual multiplier 31, and a null field
      // counts as 0 so that it matches equal(); with every field null the hash is 0.
      int hash = objectType == null ? 0 : objectType.hashCode();
      hash = 31 * hash + (objectId == null ? 0 : objectId.hashCode());
      return 31 * hash + (orgMemberId == null ? 0 : orgMemberId.hashCode());
   }

   private static boolean equal(Object a, Object b) {
      // Two nulls match, and a null never matches a non-null value.
      return a == null ? b == null : a.equals(b);
   }
}
