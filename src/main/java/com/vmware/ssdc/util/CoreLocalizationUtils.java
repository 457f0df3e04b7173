/*
 * Resolves messages in steps: choose a locale, load the bundle through a class loader, find the
 * key's pattern, then format it only when arguments exist. A missing bundle is treated like a
 * missing key, so lookups fall back to the key itself. It also maps requested or textual locales
 * onto supported ones.
 */
package com.vmware.ssdc.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Reads messages from properties bundles on the class path. Patterns are MessageFormat patterns
 * ({0}, {1} ...). A key that no bundle holds stands for itself.
 */
public class CoreLocalizationUtils {

   public static ClassLoader getDefaultLoader() {
      return CoreLocalizationUtils.class.getClassLoader();
   }

   /**
    * The bundle for the locale (falling back as ResourceBundle does to less specific locales and
    * the base file). Throws MissingResourceException when the bundle does not exist.
    */
   public static ResourceBundle loadResourceBundle(ClassLoader loader, String baseName, Locale locale) {
      return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale, loader);
   }

   public static String getLocalizedMessage(String bundleBase, List<Locale> locales, String key,
         Object... args) {
      return getLocalizedMessage(getDefaultLoader(), bundleBase, locales, key, args);
   }

   /**
    * The message for the first of the locales whose bundle holds the key, formatted with the
    * arguments. No locales means the JVM default.
    */
   public static String getLocalizedMessage(ClassLoader loader, String bundleBase, List<Locale> locales,
         String key, Object... args) {
      // Stays the JVM default unless a listed locale supplies the pattern; the chosen locale also
      // formats numbers and dates in the arguments.
      Locale chosen = Locale.getDefault();
      String pattern = null;
      if (locales != null) {
         // A locale without its own bundle still finds keys through the fallback and base bundles.
         // So with [fr, de], no fr bundle and the key in the base file, fr is chosen.
         for (Locale locale : locales) {
            pattern = findPattern(loader, bundleBase, locale, key);
            if (pattern != null) {
               chosen = locale;
               break;
            }
         }
      }
      if (pattern == null) {
         pattern = findPattern(loader, bundleBase, chosen, key);
      }
      if (pattern == null) {
         // No bundle holds the key: the key is returned and the arguments are ignored.
         return key;
      }
      return format(pattern, chosen, args);
   }

   /**
    * The message of the bundle named after the class (its fully qualified name). A null locale
    * means the JVM default.
    */
   public static String getLocalizedMessage(Locale locale, Class<?> bundleClass, String key) {
      // There are no arguments and no format step, so quotes and braces in the pattern come back
      // as written.
      String pattern = findPattern(bundleClass.getClassLoader(), bundleClass.getName(), locale, key);
      return pattern == null ? key : pattern;
   }

   /**
    * The first of the requested locales (in order of preference, as a servlet request gives
    * them) that the JVM supports, or else one with the same language that it supports; the JVM
    * default when none is supported or none was requested.
    */
   public static Locale getSupportedLocale(Enumeration<?> requested) {
      Set<Locale> available = new HashSet<Locale>(Arrays.asList(Locale.getAvailableLocales()));
      if (requested != null) {
         while (requested.hasMoreElements()) {
            Object element = requested.nextElement();
            if (!(element instanceof Locale)) {
               continue;
            }
            Locale locale = (Locale) element;
            if (available.contains(locale)) {
               return locale;
            }
            // If fr is supported but fr_CH is not, a request of [fr_CH, en] returns fr before en
            // is considered.
            Locale language = new Locale(locale.getLanguage());
            if (available.contains(language)) {
               return language;
            }
         }
      }
      return Locale.getDefault();
   }

   /**
    * "en_US", "en-US" and "en" forms; null or blank gives the JVM default.
    */
   public static Locale toLocale(String text) {
      if (text == null || text.trim().isEmpty()) {
         return Locale.getDefault();
      }
      // Limit 3 keeps further separators in the variant: "de_DE_x_y" gives de, DE and the variant
      // "x_y".
      String[] parts = text.trim().split("[_-]", 3);
      if (parts.length == 1) {
         return new Locale(parts[0]);
      } else if (parts.length == 2) {
         return new Locale(parts[0], parts[1]);
      }
      return new Locale(parts[0], parts[1], parts[2]);
   }

   static String findPattern(ClassLoader loader, String bundleBase, Locale locale, String key) {
      try {
         ResourceBundle bundle = loadResourceBundle(loader, bundleBase, locale);
         // containsKey also searches parent bundles, which is how a specific locale finds keys in
         // the base file.
         return bundle.containsKey(key) ? bundle.getString(key) : null;
      } catch (MissingResourceException e) {
         return null;
      }
   }

   static String format(String pattern, Locale locale, Object[] args) {
      // Without arguments the pattern is returned as is. With any, MessageFormat rules apply, so
      // "it''s {0}" with "x" gives "it's x".
      if (args == null || args.length == 0) {
         return pattern;
      }
      return new MessageFormat(pattern, locale).format(args);
   }
}
