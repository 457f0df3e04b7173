/*
 * The row has no columns outside its key, so all of it is held in
 * OrganizationUserInheritedRoleViewId and reached through getId.
 */
package com.vmware.vcloud.common.model.view;

/**
 * A row of the view org_user_inherited_role_view: a user member (orgMemberId) of an organization
 * and a role (appRoleId) it inherits through one of its groups.
 */
public class OrganizationUserInheritedRoleView {

   private OrganizationUserInheritedRoleViewId id;

   public OrganizationUserInheritedRoleViewId getId() {
      return id;
   }

   public void setId(OrganizationUserInheritedRoleViewId id) {
      this.id = id;
   }
}
