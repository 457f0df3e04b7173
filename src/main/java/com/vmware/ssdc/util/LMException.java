package com.vmware.ssdc.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error with a message key. The message is looked up in the bundle "messages" of the owner
 * class's package, in the user's locale where one is set for the thread; a key with no message
 * stands for itself.
 */
public class LMException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public static final ThreadLocal<Locale> userLocaleThreadLocal = new ThreadLocal<Locale>();

   private final String key;
   private final Class<?> owner;
   private final Object[] args;

   public LMException(String key, Class<?> owner) {
      this(key, owner, null);
   }

   public LMException(String key, Class<?> owner, Object[] args) {
      super(key);
      this.key = key;
      this.owner = owner;
      this.args = args;
   }

   protected LMException(Throwable cause) {
      super(cause);
      this.key = null;
      this.owner = null;
      this.args = null;
   }

   public static LMException wrap(Throwable t) {
      return t instanceof LMException ? (LMException) t : new LMException(t);
   }

   public String getKey() {
      return key;
   }

   @Override
   public String getMessage() {
      if (key == null) {
         return super.getMessage();
      }
      Locale locale = userLocaleThreadLocal.get();
      String pattern = key;
      try {
         pattern = ResourceBundle.getBundle(owner.getPackage().getName() + ".messages",
               locale == null ? Locale.getDefault() : locale).getString(key);
      } catch (MissingResourceException e) {
         // no message: the key stands for itself
      }
      return args == null ? pattern : MessageFormat.format(pattern, args);
   }
}
