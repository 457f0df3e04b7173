/*
 * Mutable bean holding one organization's SAML settings, filled through setters.
 */
package com.vmware.vcloud.backendbase.federation.identity;

import java.security.KeyStore;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An organization's federation settings: its SAML signing key store and whether SAML is enabled.
 */
public class FederationSettings {

   private BaseObjectId orgId;
   /**
    * Keys used for SAML signing; null until setKeyStore() is called.
    */
   private KeyStore keyStore;
   /**
    * Starts false, so SAML counts as off until setEnabled(true).
    */
   private boolean enabled;

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public KeyStore getKeyStore() {
      return keyStore;
   }

   public void setKeyStore(KeyStore keyStore) {
      this.keyStore = keyStore;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
