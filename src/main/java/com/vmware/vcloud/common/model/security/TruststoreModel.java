/*
 * Mutable holder for one stored trust store; the tag from TrustStoreTag has a setter only, while
 * the id has a getter only.
 */
package com.vmware.vcloud.common.model.security;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * A stored trust store: the key store bytes, their type and the key store password (ciphertext).
 */
public class TruststoreModel {

   private BaseObjectId truststoreId;
   private TrustStoreTag tag;
   /**
    * The bytes are stored and returned by reference; keyStoreType is kept as a free string with no
    * check against known store types.
    */
   private byte[] keyStore;
   private String keyStoreType;
   private String password;

   public TruststoreModel() {
   }

   public BaseObjectId getTruststoreId() {
      return truststoreId;
   }

   public void setTag(TrustStoreTag tag) {
      this.tag = tag;
   }

   public byte[] getKeyStore() {
      return keyStore;
   }

   public void setKeyStore(byte[] keyStore) {
      this.keyStore = keyStore;
   }

   public String getKeyStoreType() {
      return keyStoreType;
   }

   public void setKeyStoreType(String keyStoreType) {
      this.keyStoreType = keyStoreType;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
