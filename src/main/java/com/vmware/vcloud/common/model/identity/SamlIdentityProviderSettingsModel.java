/*
 * Mutable two-field holder: the settings id, which IdentityProviderModel.definitionId refers to,
 * and the metadata, kept as one unparsed string.
 */
package com.vmware.vcloud.common.model.identity;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * The SAML settings of an identity provider (table saml_identity_provider_settings): the
 * provider's metadata document.
 */
public class SamlIdentityProviderSettingsModel {

   private BaseObjectId id;
   private String metadata;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public String getMetadata() {
      return metadata;
   }

   public void setMetadata(String metadata) {
      this.metadata = metadata;
   }
}
