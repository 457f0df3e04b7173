/*
 * One field, userId, holds the whole row; it is read and written through a plain getter and
 * setter.
 */
package com.vmware.vcloud.common.model.view;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * A row of the view admin_users_view: a user holding the system administrator role, directly or
 * through a group.
 */
public class AdminUsersView {

   private BaseObjectId userId;

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }
}
