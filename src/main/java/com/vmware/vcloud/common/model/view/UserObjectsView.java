/*
 * All of the row is its composite id, UserObjectsViewId, which carries the count as well as the
 * ids.
 */
package com.vmware.vcloud.common.model.view;

/**
 * A row of the view user_objects_view: the number of vApps (numObj) a user owns in an
 * organization.
 */
public class UserObjectsView {

   private UserObjectsViewId id;

   public UserObjectsViewId getId() {
      return id;
   }

   public void setId(UserObjectsViewId id) {
      this.id = id;
   }
}
