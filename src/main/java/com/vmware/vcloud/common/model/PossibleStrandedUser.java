/*
 * Holder pairing an org member id and an org id with the OrganizationMember they refer to; all
 * three are set independently, so nothing here keeps orgUser consistent with the two ids.
 */
package com.vmware.vcloud.common.model;

/**
 * A row of the view possible_stranded_user: a user member of an organization that has no role of
 * its own and inherits none through a group.
 */
public class PossibleStrandedUser {

   private BaseObjectId orgMemberId;
   private BaseObjectId orgId;
   private OrganizationMember orgUser;

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public OrganizationMember getOrgUser() {
      return orgUser;
   }

   public void setOrgUser(OrganizationMember orgUser) {
      this.orgUser = orgUser;
   }
}
