/*
 * Plain holder for one link between an organization and a member source; it keeps direct
 * references to both ends and exposes its id through a getter only, with no setter here that
 * assigns it.
 */
package com.vmware.vcloud.common.model;

/**
 * The link between an organization and one of its member sources.
 */
public class OrganizationMemberSourceModel {

   private BaseObjectId id;
   private Organization organization;
   private MemberSourceModel memberSource;

   public BaseObjectId getId() {
      return id;
   }

   public Organization getOrganization() {
      return organization;
   }

   public void setOrganization(Organization organization) {
      this.organization = organization;
   }

   public MemberSourceModel getMemberSource() {
      return memberSource;
   }

   public void setMemberSource(MemberSourceModel memberSource) {
      this.memberSource = memberSource;
   }
}
