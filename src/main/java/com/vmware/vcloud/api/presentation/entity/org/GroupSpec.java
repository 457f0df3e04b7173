package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * A group of an organization: the member source it comes from and its name there, the
 * organization and the role it gets, and the kind of identity provider behind it.
 */
public class GroupSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private EntityRef sourceEntityRef;
   private String nameInSource;
   private EntityRef orgEntityRef;
   private EntityRef roleEntityRef;
   private IdentityProviderType providerType;

   public GroupSpec() {
   }

   public GroupSpec(EntityRef self, String name, String description) {
      super(name, description);
      setSelf(self);
   }

   public EntityRef getSourceEntityRef() {
      return sourceEntityRef;
   }

   public void setSourceEntityRef(EntityRef sourceEntityRef) {
      this.sourceEntityRef = sourceEntityRef;
   }

   public String getNameInSource() {
      return nameInSource;
   }

   public void setNameInSource(String nameInSource) {
      this.nameInSource = nameInSource;
   }

   public EntityRef getOrgEntityRef() {
      return orgEntityRef;
   }

   public void setOrgEntityRef(EntityRef orgEntityRef) {
      this.orgEntityRef = orgEntityRef;
   }

   public EntityRef getRoleEntityRef() {
      return roleEntityRef;
   }

   public void setRoleEntityRef(EntityRef roleEntityRef) {
      this.roleEntityRef = roleEntityRef;
   }

   public IdentityProviderType getProviderType() {
      return providerType;
   }

   public void setProviderType(IdentityProviderType providerType) {
      this.providerType = providerType;
   }
}
