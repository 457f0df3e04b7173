package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

import java.io.Serializable;

/**
 * The SAML federation settings of an organization: whether it is enabled and the identity provider.
 */
public class OrgFederationSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   private EntityRef orgRef;
   private boolean enabled;
   private SamlIdentityProviderSettings samlIdentityProviderSettings;

   public EntityRef getOrgRef() {
      return orgRef;
   }

   public void setOrgRef(EntityRef orgRef) {
      this.orgRef = orgRef;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public SamlIdentityProviderSettings getSamlIdentityProviderSettings() {
      return samlIdentityProviderSettings;
   }

   public void setSamlIdentityProviderSettings(SamlIdentityProviderSettings samlIdentityProviderSettings) {
      this.samlIdentityProviderSettings = samlIdentityProviderSettings;
   }
}
