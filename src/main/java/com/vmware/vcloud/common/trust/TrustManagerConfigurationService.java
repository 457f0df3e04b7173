/*
 * Keeps the set of trust stores in force, one per tag, and after every change has the SSL context
 * factory rebuild its trust manager from them. updateStore edits the map under the map's own lock
 * and then calls updateCachedTrustManager. That call reads the stores back through
 * getEnabledStores. The two beans each hold the other through setters, so either can be wired
 * first.
 */
package com.vmware.vcloud.common.trust;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import com.vmware.ssdc.util.crypto.TrustStore;
import com.vmware.vcloud.common.model.security.TrustStoreTag;
import com.vmware.vcloud.common.trust.cache.SSLContextFactory;

/**
 * Which trust stores the outgoing SSL connections of this cell trust: at most one per tag,
 * each enabled or not. A change makes the SSL context factory rebuild its trust manager.
 * Declared as a Spring bean, with the sslContextFactory.
 */
public class TrustManagerConfigurationService {

   /**
    * Keyed by tag, so a second store with the same tag replaces the first. EnumMap rejects a null
    * tag with NullPointerException and returns values in tag declaration order. Guarded by its own
    * monitor.
    */
   private final Map<TrustStoreTag, TrustStore> enabledStores = new EnumMap<TrustStoreTag, TrustStore>(TrustStoreTag.class);

   private SSLContextFactory sslContextFactory;

   public void setSslContextFactory(SSLContextFactory sslContextFactory) {
      this.sslContextFactory = sslContextFactory;
   }

   /** Trusts the store (replacing the one with the same tag), or stops trusting its tag. */
   public void updateStore(TrustStore store, boolean enabled) {
      synchronized (enabledStores) {
         if (enabled) {
            enabledStores.put(store.getTag(), store);
         } else {
            enabledStores.remove(store.getTag());
         }
      }
      // The rebuild runs after the lock is released and reads a fresh copy of the stores. Until a
      // factory is wired, only the map changes. If the rebuild fails, the map has already changed.
      if (sslContextFactory != null) {
         try {
            sslContextFactory.updateCachedTrustManager();
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not rebuild the trust manager", e);
         } catch (IOException e) {
            throw new IllegalStateException("Could not rebuild the trust manager", e);
         }
      }
   }

   public Collection<TrustStore> getEnabledStores() {
      synchronized (enabledStores) {
         // A copy, so callers can iterate while another thread updates the stores.
         return new ArrayList<TrustStore>(enabledStores.values());
      }
   }
}
