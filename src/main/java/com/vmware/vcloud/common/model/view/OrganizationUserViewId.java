/*
 * Holds the organization and member ids of one row and compares them as a pair, for use as a
 * Serializable composite key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;

public class OrganizationUserViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId orgId;
   private BaseObjectId memberId;

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getMemberId() {
      return memberId;
   }

   public void setMemberId(BaseObjectId memberId) {
      this.memberId = memberId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OrganizationUserViewId)) {
         return false;
      }
      OrganizationUserViewId other = (OrganizationUserViewId) o;
      // Only orgId and memberId are compared, nulls matching nulls, so any two rows for the same
      // member of the same organization give equal keys.
      return Objects.equals(orgId, other.orgId)
            && Objects.equals(memberId, other.memberId);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields equals compares.
      return Objects.hash(orgId, memberId);
   }
}
