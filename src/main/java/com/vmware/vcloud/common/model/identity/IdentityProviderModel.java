/*
 * Mutable holder for one identity provider: its own id, the owning org id, its provider type, the
 * id of its settings row and an enabled flag. Each field is set independently, so nothing here
 * ties definitionId to the type.
 */
package com.vmware.vcloud.common.model.identity;

import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An identity provider of an organization (table identity_provider). definitionId is the id of the
 * provider's settings row (SamlIdentityProviderSettingsModel) where it has one.
 */
public class IdentityProviderModel {

   private BaseObjectId id;
   private BaseObjectId orgId;
   private IdentityProviderType type;
   private BaseObjectId definitionId;
   /**
    * Primitive boolean, so a new provider reads as disabled until setEnabled(true) is called.
    */
   private boolean enabled;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public IdentityProviderType getType() {
      return type;
   }

   public void setType(IdentityProviderType type) {
      this.type = type;
   }

   public BaseObjectId getDefinitionId() {
      return definitionId;
   }

   public void setDefinitionId(BaseObjectId definitionId) {
      this.definitionId = definitionId;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
