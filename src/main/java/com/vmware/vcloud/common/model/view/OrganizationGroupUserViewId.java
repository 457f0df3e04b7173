/*
 * Holds the organization, user and group-member ids of one row and compares the three together, so
 * it can serve as a Serializable composite key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;

public class OrganizationGroupUserViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId orgId;
   private BaseObjectId userId;
   private BaseObjectId orgMemberId;

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OrganizationGroupUserViewId)) {
         return false;
      }
      OrganizationGroupUserViewId other = (OrganizationGroupUserViewId) o;
      // All three ids must match, nulls matching nulls; a user in two groups of the same
      // organization gives two keys that differ only in orgMemberId.
      return Objects.equals(orgId, other.orgId)
            && Objects.equals(userId, other.userId)
            && Objects.equals(orgMemberId, other.orgMemberId);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields equals compares, so equal keys always hash alike.
      return Objects.hash(orgId, userId, orgMemberId);
   }
}
