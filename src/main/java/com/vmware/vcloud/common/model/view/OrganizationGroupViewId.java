/*
 * Carries every column of an organization group row, ids, identity details and role alike, and
 * uses all ten together as the composite key. Because equals and hashCode cover descriptive
 * columns such as name, description and appRoleName as well as the ids, a change to any one of
 * them yields a different key.
 */
package com.vmware.vcloud.common.model.view;

import java.io.Serializable;
import java.util.Objects;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.IdentityProviderModel;

/**
 * The columns of a row of organization_group_view. appRoleId is Constants.INVALID_ROLE_ID for a
 * group without a role.
 */
public class OrganizationGroupViewId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId orgMemberId;
   private BaseObjectId groupId;
   private BaseObjectId orgId;
   private BaseObjectId memberId;
   /**
    * Part of the key like every other column, so a group whose name changes gets a different key.
    */
   private String name;
   private String description;
   private String ldapIdentifier;
   /**
    * Compared in equals through IdentityProviderModel's own equals and hashCode, so key equality
    * depends on how that class defines them.
    */
   private IdentityProviderModel identityProvider;
   private BaseObjectId appRoleId;
   private String appRoleName;

   public BaseObjectId getOrgMemberId() {
      return orgMemberId;
   }

   public void setOrgMemberId(BaseObjectId orgMemberId) {
      this.orgMemberId = orgMemberId;
   }

   public BaseObjectId getGroupId() {
      return groupId;
   }

   public void setGroupId(BaseObjectId groupId) {
      this.groupId = groupId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getMemberId() {
      return memberId;
   }

   public void setMemberId(BaseObjectId memberId) {
      this.memberId = memberId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getLdapIdentifier() {
      return ldapIdentifier;
   }

   public void setLdapIdentifier(String ldapIdentifier) {
      this.ldapIdentifier = ldapIdentifier;
   }

   public IdentityProviderModel getIdentityProvider() {
      return identityProvider;
   }

   public void setIdentityProvider(IdentityProviderModel identityProvider) {
      this.identityProvider = identityProvider;
   }

   public BaseObjectId getAppRoleId() {
      return appRoleId;
   }

   public void setAppRoleId(BaseObjectId appRoleId) {
      this.appRoleId = appRoleId;
   }

   public String getAppRoleName() {
      return appRoleName;
   }

   public void setAppRoleName(String appRoleName) {
      this.appRoleName = appRoleName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof OrganizationGroupViewId)) {
         return false;
      }
      OrganizationGroupViewId other = (OrganizationGroupViewId) o;
      // Compares all ten fields with Objects.equals, nulls matching nulls; two rows for the same
      // group that differ only in description, for example, are different keys.
      return Objects.equals(orgMemberId, other.orgMemberId)
            && Objects.equals(groupId, other.groupId)
            && Objects.equals(orgId, other.orgId)
            && Objects.equals(memberId, other.memberId)
            && Objects.equals(name, other.name)
            && Objects.equals(description, other.description)
            && Objects.equals(ldapIdentifier, other.ldapIdentifier)
            && Objects.equals(identityProvider, other.identityProvider)
            && Objects.equals(appRoleId, other.appRoleId)
            && Objects.equals(appRoleName, other.appRoleName);
   }

   @Override
   public int hashCode() {
      // Hashes the same ten fields equals compares, so equal keys always hash alike; a null field
      // adds 0 to the hash.
      return Objects.hash(orgMemberId, groupId, orgId, memberId, name, description, ldapIdentifier, identityProvider, appRoleId, appRoleName);
   }
}
