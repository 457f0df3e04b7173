/*
 * Each constant binds three names that must match one another: the key store file, the
 * configuration property holding that store's password, and the alias of the key inside it. The
 * enum only carries them, through its getters.
 */
package com.vmware.vcloud.common.http;

/**
 * The key stores of the product: the file under $VCLOUD_HOME/etc/, the configuration property
 * that holds its (encrypted) password, and the alias of its key.
 */
public enum ProductKeyStore {

   /** The key and certificate the cell's HTTPS (Jetty) connector serves. */
   JETTY("certificates.ks", "jetty.keystore.password", "jetty");

   private final String keyStoreFileName;
   private final String keyStorePasswordPropertyName;
   /**
    * The entry name inside the store, e.g. "jetty" for JETTY.
    */
   private final String keyAlias;

   private ProductKeyStore(String keyStoreFileName, String keyStorePasswordPropertyName, String keyAlias) {
      this.keyStoreFileName = keyStoreFileName;
      this.keyStorePasswordPropertyName = keyStorePasswordPropertyName;
      this.keyAlias = keyAlias;
   }

   public String getKeyStoreFileName() {
      return keyStoreFileName;
   }

   public String getKeyStorePasswordPropertyName() {
      return keyStorePasswordPropertyName;
   }

   public String getKeyAlias() {
      return keyAlias;
   }
}
