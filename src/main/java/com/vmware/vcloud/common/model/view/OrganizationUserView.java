/*
 * Pairs the row's composite key with Organization and OrganizationMember objects held beside it,
 * outside the key.
 */
package com.vmware.vcloud.common.model.view;

import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;

/**
 * A row of the view organization_user_view: a user member of an organization that holds a role,
 * its own or one inherited through a group.
 */
public class OrganizationUserView {

   private OrganizationUserViewId id;
   /**
    * Not part of OrganizationUserViewId, so two rows with the same org and member ids have equal
    * keys whatever these objects hold.
    */
   private Organization org;
   private OrganizationMember orgUser;

   public OrganizationUserViewId getId() {
      return id;
   }

   public void setId(OrganizationUserViewId id) {
      this.id = id;
   }

   public Organization getOrg() {
      return org;
   }

   public void setOrg(Organization org) {
      this.org = org;
   }

   public OrganizationMember getOrgUser() {
      return orgUser;
   }

   public void setOrgUser(OrganizationMember orgUser) {
      this.orgUser = orgUser;
   }
}
