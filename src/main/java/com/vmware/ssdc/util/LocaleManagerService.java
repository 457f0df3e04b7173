/*
 * Static registry for one process-wide LocaleManager, with a fallback that reads
 * Locale.getDefault() on every call while none is set.
 */
package com.vmware.ssdc.util;

import java.util.Locale;

/**
 * Holds the LocaleManager that the application registers at start. Until one is registered, both
 * locales are the JVM default.
 */
public class LocaleManagerService {

   private static final LocaleManager JVM_DEFAULT = new LocaleManager() {
      @Override
      public Locale getUserLocale() {
         return Locale.getDefault();
      }

      @Override
      public Locale getProviderLocale() {
         return Locale.getDefault();
      }
   };

   /**
    * volatile so a manager set on one thread is seen by all others; setting null brings back the
    * JVM default.
    */
   private static volatile LocaleManager localeManager;

   public static void setLocaleManager(LocaleManager manager) {
      localeManager = manager;
   }

   public static LocaleManager getDefaultLocaleManager() {
      // Read once into a local so the null check and the return see the same value.
      LocaleManager manager = localeManager;
      return manager != null ? manager : JVM_DEFAULT;
   }
}
