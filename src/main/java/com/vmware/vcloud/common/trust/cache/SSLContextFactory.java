/*
 * Builds the TLS context from the stores that TrustManagerConfigurationService reports as enabled.
 * updateCachedTrustManager copies every certificate of those stores into one empty in-memory key
 * store and makes trust managers from it. It then swaps the new context into a volatile field, so
 * readers see either the old context or the new one, whole. The configuration service must be set
 * before the first rebuild.
 */
package com.vmware.vcloud.common.trust.cache;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.vmware.ssdc.util.crypto.TrustStore;
import com.vmware.vcloud.common.trust.TrustManagerConfigurationService;

/**
 * The SSL context for outgoing connections of this cell. Its trust manager trusts the
 * certificates of the enabled trust stores, or the JDK's default ones when none is enabled; it
 * is built again by updateCachedTrustManager. Declared as Spring bean "sslContextFactory", with
 * the trustManagerConfigurationService.
 */
public class SSLContextFactory {

   private TrustManagerConfigurationService trustManagerConfigurationService;

   private volatile SSLContext sslContext;

   public void setTrustManagerConfigurationService(TrustManagerConfigurationService service) {
      this.trustManagerConfigurationService = service;
   }

   public void updateCachedTrustManager() throws GeneralSecurityException, IOException {
      Collection<TrustStore> stores = trustManagerConfigurationService.getEnabledStores();
      if (stores.isEmpty()) {
         // With no enabled store, this falls back to the JDK default context rather than one that
         // trusts nothing.
         sslContext = SSLContext.getDefault();
         return;
      }
      KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream creates an empty key store; entries can't be set before load
      // has run.
      trusted.load(null, null);
      for (TrustStore store : stores) {
         KeyStore keyStore = store.getLoadedKeyStore();
         Enumeration<String> aliases = keyStore.aliases();
         while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // For a key entry this is the first certificate of its chain. Entries without a
            // certificate, such as secret keys, give null and are skipped.
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate != null) {
               // The tag prefix keeps equal aliases from different stores apart. Alias "ca" in two
               // stores becomes two entries, one per tag, so the second doesn't overwrite the
               // first.
               trusted.setCertificateEntry(store.getTag() + ":" + alias, certificate);
            }
         }
      }
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trusted);
      SSLContext context = SSLContext.getInstance("TLS");
      // No key managers are given, so no client certificate is offered. A null random means the
      // default source.
      context.init(null, factory.getTrustManagers(), null);
      // Assigned only after init has completed, so a half-built context is never visible.
      sslContext = context;
   }
}
