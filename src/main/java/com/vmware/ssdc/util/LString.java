/*
 * Keeps a String.format pattern and its arguments unrendered, so one message can be written later
 * in Locale.ENGLISH or in the locale S.currentLocale() picks for the thread; toString gives the
 * English form.
 */
package com.vmware.ssdc.util;

import java.util.Locale;

/**
 * A text with its arguments (String.format style, %1$s ...), written out when needed: in English
 * for logs, or with the user's locale for the user. The texts have no translations, so the locale
 * only affects how the arguments (numbers, dates) are formatted.
 */
public class LString {

   private final String format;
   private final Object[] args;

   /**
    * A fixed text, used as it is.
    */
   public LString(String text) {
      this(text, null);
   }

   LString(String format, Object[] args) {
      this.format = format;
      this.args = args;
   }

   public String toEnglishString() {
      return toString(Locale.ENGLISH);
   }

   public String toUserLocaleString() {
      return toString(S.currentLocale());
   }

   @Override
   public String toString() {
      return toEnglishString();
   }

   private String toString(Locale locale) {
      // Without arguments the text is returned untouched, so a literal % is never parsed: new
      // LString("50%") stays "50%".
      if (args == null || args.length == 0) {
         return format;
      }
      return String.format(locale, format, args);
   }
}
