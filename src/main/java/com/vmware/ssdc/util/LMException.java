/*
 * Keeps a key, an owner class and arguments, and builds the message from them on every getMessage
 * call. The key's presence sets the default category. The category sets the HTTP status and
 * whether non-administrators may read the text, and subclasses override either. Sub-exceptions
 * gather in a list shown read-only.
 */
package com.vmware.ssdc.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error with a message key. The message is looked up in the bundle "messages" of the owner
 * class's package, in the user's locale where one is set for the thread; a key with no message
 * stands for itself. An error with a key is meant for the user (ExceptionCategory.USER_VISIBLE);
 * one without (a wrapped throwable, an internal error text) is for administrators only.
 * <p>
 * Besides its cause, an LMException can carry sub-exceptions: further failures that explain it.
 */
public class LMException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Read per thread on each getMessage; unset means the JVM default, and a value stays with its
    * thread until replaced or removed.
    */
   public static final ThreadLocal<Locale> userLocaleThreadLocal = new ThreadLocal<Locale>();

   private final String key;
   private final Class<?> owner;
   private final Object[] args;
   private final List<Throwable> multiExceptions = new ArrayList<Throwable>();

   public LMException(String key, Class<?> owner) {
      this(key, owner, null);
   }

   public LMException(String key, Class<?> owner, Object[] args) {
      this(null, key, owner, args);
   }

   /**
    * A keyed error with a cause.
    */
   protected LMException(Throwable cause, String key, Class<?> owner, Object[] args) {
      // The key doubles as the raw Throwable message, which getMessage replaces with the bundle
      // text.
      super(key, cause);
      this.key = key;
      this.owner = owner;
      this.args = args;
   }

   /**
    * An error with a fixed (not localized) text.
    */
   protected LMException(String message) {
      super(message);
      this.key = null;
      this.owner = null;
      this.args = null;
   }

   protected LMException(Throwable cause) {
      super(cause);
      this.key = null;
      this.owner = null;
      this.args = null;
   }

   public static LMException wrap(Throwable t) {
      // An LMException is returned as is; anything else becomes an internal error with it as the
      // cause.
      return t instanceof LMException ? (LMException) t : new LMException(t);
   }

   public String getKey() {
      return key;
   }

   public void AddSubException(Throwable t) {
      multiExceptions.add(t);
   }

   /**
    * The sub-exceptions, in the order they were added.
    */
   public List<Throwable> getMultiExceptions() {
      // A read-only view, so sub-exceptions added later still show in it.
      return Collections.unmodifiableList(multiExceptions);
   }

   public ExceptionCategory getExceptionCategory() {
      return key != null ? ExceptionCategory.USER_VISIBLE : ExceptionCategory.INTERNAL;
   }

   /**
    * The HTTP status that reports this error: 400 for an error meant for the user (the request
    * cannot be done), 500 otherwise.
    */
   public int getHttpErrorCode() {
      return getExceptionCategory() == ExceptionCategory.USER_VISIBLE ? 400 : 500;
   }

   /**
    * The localized message, or null when the message is internal and the reader is not an
    * administrator.
    */
   public String getLocalizedMessage(boolean isAdmin) {
      // Only this exception's category decides; sub-exceptions are not consulted.
      if (!isAdmin && getExceptionCategory() != ExceptionCategory.USER_VISIBLE) {
         return null;
      }
      // Throwable's default getLocalizedMessage returns getMessage, so this yields the localized
      // text built below.
      return getLocalizedMessage();
   }

   @Override
   public String getMessage() {
      if (key == null) {
         return super.getMessage();
      }
      Locale locale = userLocaleThreadLocal.get();
      String pattern = key;
      try {
         // For an owner in package p.q the bundle is p.q.messages, loaded for the thread's locale
         // or else the JVM default.
         pattern = ResourceBundle.getBundle(owner.getPackage().getName() + ".messages",
               locale == null ? Locale.getDefault() : locale).getString(key);
      } catch (MissingResourceException e) {
         // no message: the key stands for itself
      }
      // Arguments go through MessageFormat, so quotes in the pattern must be doubled; without
      // arguments the raw pattern or key is returned.
      return args == null ? pattern : MessageFormat.format(pattern, args);
   }
}
