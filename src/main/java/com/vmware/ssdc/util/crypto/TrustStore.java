/*
 * Holds a stored key store's bytes with its type, password and TrustStoreTag, and turns them into
 * a java.security.KeyStore on request. All four values are fixed at construction;
 * getLoadedKeyStore builds a new KeyStore on each call.
 */
package com.vmware.ssdc.util.crypto;

import com.vmware.vcloud.common.model.security.TrustStoreTag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A trust store as it is stored: the key store bytes, their type and password, and the tag that
 * tells what the store is for. Empty bytes stand for an empty store.
 */
public class TrustStore {

   private final byte[] keyStore;
   private final String keyStoreType;
   private final String password;
   private final TrustStoreTag tag;

   public TrustStore(byte[] keyStore, String keyStoreType, String password, TrustStoreTag tag) {
      // The array is kept as given and handed out by getKeyStore, so this object and its callers
      // share the same bytes.
      this.keyStore = keyStore;
      this.keyStoreType = keyStoreType;
      this.password = password;
      this.tag = tag;
   }

   public byte[] getKeyStore() {
      return keyStore;
   }

   public String getKeyStoreType() {
      return keyStoreType;
   }

   public String getPassword() {
      return password;
   }

   public TrustStoreTag getTag() {
      return tag;
   }

   /**
    * Loads the bytes as a key store of the type (the JVM default type when none is set). Bytes
    * that are not a key store of that type, or a wrong password, throw.
    */
   public KeyStore getLoadedKeyStore() throws GeneralSecurityException, IOException {
      // A null type falls back to KeyStore.getDefaultType(), matching what X509Util writes.
      KeyStore store = KeyStore.getInstance(keyStoreType == null ? KeyStore.getDefaultType() : keyStoreType);
      // A null password is passed on to load as a null char array.
      char[] passwordChars = password == null ? null : password.toCharArray();
      if (keyStore == null || keyStore.length == 0) {
         // Null bytes are treated like empty ones: load(null, ...) initializes a new empty store.
         store.load(null, passwordChars);
      } else {
         store.load(new ByteArrayInputStream(keyStore), passwordChars);
      }
      return store;
   }
}
