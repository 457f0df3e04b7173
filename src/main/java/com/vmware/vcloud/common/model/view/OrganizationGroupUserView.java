/*
 * Keeps the row's key columns in OrganizationGroupUserViewId and the group's Role beside it,
 * outside the key, so the key's equals and hashCode cover only the three ids.
 */
package com.vmware.vcloud.common.model.view;

import com.vmware.vcloud.common.model.Role;

/**
 * A row of the view organization_group_user_view: a user in a group member (orgMemberId) of an
 * organization, where the group has a role (appRole).
 */
public class OrganizationGroupUserView {

   private OrganizationGroupUserViewId id;
   private Role appRole;

   public OrganizationGroupUserViewId getId() {
      return id;
   }

   public void setId(OrganizationGroupUserViewId id) {
      this.id = id;
   }

   public Role getAppRole() {
      return appRole;
   }

   public void setAppRole(Role appRole) {
      this.appRole = appRole;
   }
}
