/*
 * Wraps a log4j logger. Every level method goes through log, which checks the level before
 * formatting, so disabled messages cost no MessageFormat work. log also passes this class's name,
 * so log4j reports the caller's location rather than this wrapper's. format substitutes the
 * arguments and falls back to plain joining when the pattern can't be parsed.
 */
package com.vmware.vcloud.logging;

import java.text.MessageFormat;

import org.apache.log4j.Level;

/**
 * Logging over log4j. Messages are MessageFormat patterns ({0}, {1} ...; text in single quotes is
 * literal, '' is one quote) and are formatted even when no argument is given. A pattern that
 * MessageFormat rejects is logged as it is, followed by its arguments.
 */
public class Logger {

   /**
    * Passed to log4j as the boundary class when it walks the stack for location info.
    */
   private static final String FQCN = Logger.class.getName();

   private final org.apache.log4j.Logger logger;

   public Logger(org.apache.log4j.Logger logger) {
      this.logger = logger;
   }

   public boolean isTraceEnabled() {
      return logger.isTraceEnabled();
   }

   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }

   public void trace(String pattern, Object... args) {
      log(Level.TRACE, null, pattern, args);
   }

   public void trace(Throwable t, String pattern, Object... args) {
      log(Level.TRACE, t, pattern, args);
   }

   public void debug(String pattern, Object... args) {
      log(Level.DEBUG, null, pattern, args);
   }

   public void debug(Throwable t, String pattern, Object... args) {
      log(Level.DEBUG, t, pattern, args);
   }

   public void info(String pattern, Object... args) {
      log(Level.INFO, null, pattern, args);
   }

   public void info(Throwable t, String pattern, Object... args) {
      log(Level.INFO, t, pattern, args);
   }

   public void warn(String pattern, Object... args) {
      log(Level.WARN, null, pattern, args);
   }

   public void warn(Throwable t, String pattern, Object... args) {
      log(Level.WARN, t, pattern, args);
   }

   public void error(String pattern, Object... args) {
      log(Level.ERROR, null, pattern, args);
   }

   public void error(Throwable t, String pattern, Object... args) {
      log(Level.ERROR, t, pattern, args);
   }

   /**
    * Security-relevant events (refused sessions and the like), logged at WARN with a "SECURITY: "
    * prefix.
    */
   public void security(String pattern, Object... args) {
      // Same level check as log, but never with a throwable.
      if (logger.isEnabledFor(Level.WARN)) {
         logger.log(FQCN, Level.WARN, "SECURITY: " + format(pattern, args), null);
      }
   }

   private void log(Level level, Throwable t, String pattern, Object[] args) {
      if (logger.isEnabledFor(level)) {
         logger.log(FQCN, level, format(pattern, args), t);
      }
   }

   private static String format(String pattern, Object[] args) {
      if (pattern == null) {
         // A null pattern gives a null message instead of an exception.
         return null;
      }
      try {
         // Quotes follow MessageFormat rules: in "Can't open {0}" the apostrophe starts a literal
         // section, so it prints "Cant open {0}". Numbers follow the default locale, so 1500
         // prints as 1,500 in an English locale.
         return MessageFormat.format(pattern, args);
      } catch (IllegalArgumentException e) {
         // A pattern such as "{x}" makes format throw IllegalArgumentException. The result is then
         // the pattern followed by each argument after a space: "{x} a b" for the arguments a and
         // b.
         StringBuilder sb = new StringBuilder(pattern);
         if (args != null) {
            for (Object arg : args) {
               sb.append(' ').append(arg);
            }
         }
         return sb.toString();
      }
   }
}
