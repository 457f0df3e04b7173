/*
 * Holds the two columns of an admin member row and compares them as a pair, so it can serve as a
 * Serializable composite key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;

public class AdminUserGroupViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId userId;
   private BaseObjectId groupId;

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public BaseObjectId getGroupId() {
      return groupId;
   }

   public void setGroupId(BaseObjectId groupId) {
      this.groupId = groupId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof AdminUserGroupViewId)) {
         return false;
      }
      AdminUserGroupViewId other = (AdminUserGroupViewId) o;
      // Nulls match nulls, so (u1, null) equals (u1, null) but not (null, u1): a user row and a
      // group row carrying the same id value stay distinct.
      return Objects.equals(userId, other.userId)
            && Objects.equals(groupId, other.groupId);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields equals compares, so equal ids always hash alike.
      return Objects.hash(userId, groupId);
   }
}
