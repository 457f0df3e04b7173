/*
 * Static helpers that look up message patterns by bundle and key through CoreLocalizationUtils in
 * the thread's locale, or wrap English String.format texts in LString so rendering is deferred.
 * The locale comes from LMException.userLocaleThreadLocal, not from LocaleManagerService.
 */
package com.vmware.ssdc.util;

import java.util.Locale;

/**
 * Short forms for localized texts. Bundles are read in the locale set for the thread in
 * LMException.userLocaleThreadLocal, else in the JVM default locale.
 */
public class S {

   /**
    * The message stored under the key. When the bundle or the key is missing, the key itself is
    * returned: the same String instance, so callers can tell a missing message by identity.
    */
   public static String localize(String bundleName, String key) {
      String pattern = CoreLocalizationUtils.findPattern(CoreLocalizationUtils.getDefaultLoader(),
            bundleName, currentLocale(), key);
      return pattern == null ? key : pattern;
   }

   /**
    * The message stored under the key, formatted with the arguments ({0}, {1} ...); the key
    * itself when there is no message.
    */
   public static String localize(String bundleName, String key, Object[] args) {
      // Read once so the lookup and the formatting use the same locale.
      Locale locale = currentLocale();
      String pattern = CoreLocalizationUtils.findPattern(CoreLocalizationUtils.getDefaultLoader(),
            bundleName, locale, key);
      // A missing message returns the key unformatted, so {0} placeholders in it stay literal.
      return pattern == null ? key : CoreLocalizationUtils.format(pattern, locale, args);
   }

   /**
    * A text given in English with String.format arguments (%1$s ...), kept as an LString so it
    * can be written for the user or for the log.
    */
   public static LString __(String format, Object... args) {
      // With no arguments args is an empty array, which LString treats like none and returns the
      // text as is.
      return new LString(format, args);
   }

   /**
    * The English text formatted with String.format arguments (%1$s ...).
    */
   public static String english(String format, Object... args) {
      // Always renders in English, whatever locale the thread holds: english("%1$d files", 3)
      // gives "3 files".
      return new LString(format, args).toEnglishString();
   }

   static Locale currentLocale() {
      // A locale set on this thread wins; when none is set, Locale.getDefault() is read on each
      // call.
      Locale locale = LMException.userLocaleThreadLocal.get();
      return locale == null ? Locale.getDefault() : locale;
   }
}
