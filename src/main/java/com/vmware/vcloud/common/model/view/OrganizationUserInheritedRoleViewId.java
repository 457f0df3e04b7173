/*
 * Holds the organization, user member and inherited role ids of one row and compares the three
 * together, so it can serve as a Serializable composite key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;

public class OrganizationUserInheritedRoleViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId orgId;
   private BaseObjectId orgMemberId;
   private BaseObjectId appRoleId;

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public BaseObjectId getAppRoleId() {
      return appRoleId;
   }

   public void setAppRoleId(BaseObjectId appRoleId) {
      this.appRoleId = appRoleId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OrganizationUserInheritedRoleViewId)) {
         return false;
      }
      OrganizationUserInheritedRoleViewId other = (OrganizationUserInheritedRoleViewId) o;
      // No group id is part of the key, so the same role inherited through two different groups
      // gives equal keys, while two different roles give keys differing only in appRoleId.
      return Objects.equals(orgId, other.orgId)
            && Objects.equals(orgMemberId, other.orgMemberId)
            && Objects.equals(appRoleId, other.appRoleId);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields equals compares, so equal keys always hash alike.
      return Objects.hash(orgId, orgMemberId, appRoleId);
   }
}
