/*
 * Serializable bean holding one identity provider set up for an organization: its own id, the
 * owning organization's id, the provider type, the id of its definition and an enabled flag. It
 * only holds values, with no validation, so the object references stay null and enabled stays
 * false until a setter is called.
 */
package com.vmware.vcloud.backendbase.identity;

import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;

public class IdentityProvider implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId id;
   private BaseObjectId orgId;
   private IdentityProviderType type;
   private BaseObjectId definitionId;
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
