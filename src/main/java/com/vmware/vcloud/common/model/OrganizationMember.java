/*
 * Holds one org member's link to its organization and role, its member id and type, and its
 * enablement, sync, lockout and quota state. createEntityRef maps the numeric memberType to an
 * entity type string and builds the ref from the membership id and the member name.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A member of an organization (table org_member): a user, a group or an organization, told apart
 * by memberType (the EnumMemberType value). memberId is the user, group or organization id; role is
 * null for a member without a role of its own.
 */
public class OrganizationMember {

   private BaseObjectId orgMemberId;
   /**
    * Holds the whole Organization object rather than just its id, so getOrg gives the org's
    * settings directly.
    */
   private Organization org;
   private BaseObjectId memberId;
   private Integer memberType;
   private String memberName;
   private String description;
   private Role role;
   private boolean isEnabled;
   private boolean inSync;
   private boolean isStranded;
   /**
    * lockoutTime and badLogins are stored as given; nothing here increments the counter or clears
    * the lockout.
    */
   private Date lockoutTime;
   private int badLogins;
   /**
    * The counters and quotas below are Integer and may be null, unlike badLogins, which reads 0
    * when unset.
    */
   private Integer nextVappSeqNum;
   private Integer storedVmQuota;
   private Integer deployedVmQuota;

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public Organization getOrg() {
      return org;
   }

   public void setOrg(Organization org) {
      this.org = org;
   }

   public BaseObjectId getMemberId() {
      return memberId;
   }

   public void setMemberId(BaseObjectId memberId) {
      this.memberId = memberId;
   }

   public Integer getMemberType() {
      return memberType;
   }

   public void setMemberType(Integer memberType) {
      this.memberType = memberType;
   }

   public String getMemberName() {
      return memberName;
   }

   public void setMemberName(String memberName) {
      this.memberName = memberName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Role getRole() {
      return role;
   }

   public void setRole(Role role) {
      this.role = role;
   }

   public boolean getIsEnabled() {
      return isEnabled;
   }

   public void setIsEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   public boolean isInSync() {
      return inSync;
   }

   public void setInSync(boolean inSync) {
      this.inSync = inSync;
   }

   public boolean getIsStranded() {
      return isStranded;
   }

   public void setIsStranded(boolean isStranded) {
      this.isStranded = isStranded;
   }

   public Date getLockoutTime() {
      return lockoutTime;
   }

   public void setLockoutTime(Date lockoutTime) {
      this.lockoutTime = lockoutTime;
   }

   public int getBadLogins() {
      return badLogins;
   }

   public void setBadLogins(int badLogins) {
      this.badLogins = badLogins;
   }

   public Integer getNextVappSeqNum() {
      return nextVappSeqNum;
   }

   public void setNextVappSeqNum(Integer nextVappSeqNum) {
      this.nextVappSeqNum = nextVappSeqNum;
   }

   public Integer getStoredVmQuota() {
      return storedVmQuota;
   }

   public void setStoredVmQuota(Integer storedVmQuota) {
      this.storedVmQuota = storedVmQuota;
   }

   public Integer getDeployedVmQuota() {
      return deployedVmQuota;
   }

   public void setDeployedVmQuota(Integer deployedVmQuota) {
      this.deployedVmQuota = deployedVmQuota;
   }

   /**
    * The ref carries the org member id; its type names the kind of member.
    */
   public EntityRef createEntityRef() {
      String type = "com.vmware.vcloud.entity.user";
      // Any memberType other than 2 or 3, including null and 1, keeps the user type. Example:
      // memberType 3 with memberName "acme" gives an org-type ref named acme.
      if (memberType != null && memberType.intValue() == 2) {
         type = "com.vmware.vcloud.entity.group";
      } else if (memberType != null && memberType.intValue() == 3) {
         type = "com.vmware.vcloud.entity.org";
      }
      // The ref id is orgMemberId, the id of this org_member row, not memberId; it is null for an
      // unsaved member.
      return new EntityRef(orgMemberId == null ? null : orgMemberId.toString(), type, memberName);
   }
}
