/*
 * The row's data all lives in its composite id, OrganizationGroupViewId, read and written through
 * getId and setId.
 */
package com.vmware.vcloud.common.model.view;

/**
 * A row of the view organization_group_view: a group member of an organization, local, LDAP or
 * federated.
 */
public class OrganizationGroupView {

   private OrganizationGroupViewId id;

   public OrganizationGroupViewId getId() {
      return id;
   }

   public void setId(OrganizationGroupViewId id) {
      this.id = id;
   }
}
