/*
 * The row's only field is its composite id, so all its data is read and written through getId and
 * setId.
 */
package com.vmware.vcloud.common.model.view;

/**
 * A row of the view admin_user_group_view: a member holding the system administrator role, with
 * userId set for a user member and groupId for a group member.
 */
public class AdminUserGroupView {

   private AdminUserGroupViewId id;

   public AdminUserGroupViewId getId() {
      return id;
   }

   public void setId(AdminUserGroupViewId id) {
      this.id = id;
   }
}
