/*
 * Mutable holder for an organization's federation key store bytes, the key store's expiration date
 * and a flag recording certificate-expiry notification.
 */
package com.vmware.vcloud.common.model.identity;

import java.util.Date;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * The federation settings of an organization (table federation_settings), keyed by the org id.
 */
public class FederationSettingsModel {

   private BaseObjectId orgId;
   /**
    * The key store bytes are stored and returned by reference, so changes to the caller's array
    * also appear here.
    */
   private byte[] keyStore;
   private Date expirationDate;
   /**
    * Defaults to false; its getter is named getIsCertExpiryNotified rather than using an is
    * prefix.
    */
   private boolean isCertExpiryNotified;

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public byte[] getKeyStore() {
      return keyStore;
   }

   public void setKeyStore(byte[] keyStore) {
      this.keyStore = keyStore;
   }

   public Date getExpirationDate() {
      return expirationDate;
   }

   public void setExpirationDate(Date expirationDate) {
      this.expirationDate = expirationDate;
   }

   public boolean getIsCertExpiryNotified() {
      return isCertExpiryNotified;
   }

   public void setIsCertExpiryNotified(boolean isCertExpiryNotified) {
      this.isCertExpiryNotified = isCertExpiryNotified;
   }
}
