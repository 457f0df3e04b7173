/*
 * Reads and writes settings through short transactions on the current conversation. The private
 * typed getters wrap read with a default and a parse. The nested classes group the public settings
 * by area, each binding a row name to its default.
 */
package com.vmware.ssdc.library.db;

import com.vmware.ssdc.util.DateUtil;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

import java.util.Date;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * System settings stored in the db_config table as name/value text rows. Every getter reads the
 * table on each call, so a changed row applies from the next call on; a name without a row gives
 * the default written next to it. Numbers are stored as decimal text, booleans as "true"/"false",
 * dates as milliseconds since 1970.
 */
public class DbConfig {

   /**
    * The value stored under the name, or null when there is no row. Runs in a transaction of the
    * current conversation (which joins one the caller has open). Only the value is selected, so
    * an entry already loaded in the conversation does not hide a newer row.
    */
   public static String read(String name) {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         // The name is the identifier, so at most one row matches, and uniqueResult gives its
         // value or null when there is none.
         String value = (String) conversation.createCriteria(DbConfigEntry.class)
               .add(Restrictions.idEq(name)).setProjection(Projections.property("value"))
               .uniqueResult();
         // Committed before returning, so the read's transaction is closed on the normal path.
         conversation.commitTransaction();
         return value;
      } finally {
         // Runs on every exit, including when the query or commit throws; that exception still
         // propagates to the caller.
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Inserts or overwrites the row for the name in one transaction. A null value is stored as
    * given, and read then treats it like a missing row, so the getters fall back to their
    * defaults.
    */
   public static void write(String name, String value) {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         // Loads the whole entry, unlike read, so an existing row is updated through the loaded
         // object.
         DbConfigEntry entry = (DbConfigEntry) conversation.createCriteria(DbConfigEntry.class)
               .add(Restrictions.idEq(name)).uniqueResult();
         // No row yet: a new entry keyed by the name, which saveOrUpdate then saves as a new row.
         if (entry == null) {
            entry = new DbConfigEntry();
            entry.setName(name);
         }
         entry.setValue(value);
         conversation.saveOrUpdate(entry);
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   private static String getString(String name, String defaultValue) {
      // The stored text is returned untrimmed, unlike the numeric getters below.
      String value = read(name);
      return value == null ? defaultValue : value;
   }

   private static int getInt(String name, int defaultValue) {
      String value = read(name);
      // trim lets " 42 " parse as 42; any other non-numeric text throws NumberFormatException
      // instead of falling back to the default.
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   private static long getLong(String name, long defaultValue) {
      String value = read(name);
      // Same trimming and parse failure as getInt, with the long range.
      return value == null ? defaultValue : Long.parseLong(value.trim());
   }

   private static boolean getBoolean(String name, boolean defaultValue) {
      String value = read(name);
      // parseBoolean ignores case and reads any text but "true" as false, so a stored "yes" gives
      // false, not the default.
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   /**
    * A length of time.
    */
   public static class TimeSpan {

      /**
       * Fractional minutes are kept: 0.5 means thirty seconds.
       */
      private final double totalMinutes;

      public TimeSpan(double totalMinutes) {
         this.totalMinutes = totalMinutes;
      }

      public double getTotalMinutes() {
         return totalMinutes;
      }
   }

   public static class UI {

      /** Days a finished task is kept in the activity log (default 90). */
      public static int GetActivityLogKeepDays() {
         return getInt("ui.activityLogKeepDays", 90);
      }
   }

   public static class Settings {

      /** Lifetime of a login token from its creation, in hours (default 24). */
      public static long getUserLoginTokenLifetimeHours() {
         return getLong("settings.userLoginTokenLifetimeHours", 24);
      }

      /** Idle time after which a session expires, in minutes (default 30). */
      public static TimeSpan GetDefaultSessionTimeout() {
         // Parsed as a double, so "7.5" gives 7.5 minutes; non-numeric text throws
         // NumberFormatException.
         return new TimeSpan(Double.parseDouble(getString("settings.sessionTimeoutMinutes", "30")));
      }

      /** Age at which a session expires however active it is, in minutes (default 1440). */
      public static TimeSpan GetAbsoluteSessionTimeout() {
         // Parsed the same way as the idle timeout; the default of 1440 minutes is 24 hours.
         return new TimeSpan(Double.parseDouble(getString("settings.absoluteSessionTimeoutMinutes", "1440")));
      }

      /** Locale of the provider's texts, such as "en_US" (the default). */
      public static String getProviderLocale() {
         return getString("settings.providerLocale", "en_US");
      }
   }

   public static class PasswordPolicy {

      /** Default false. */
      public static boolean GetAccountLockoutEnabled() {
         // Lockout stays off unless a row reads "true", in any case.
         return getBoolean("passwordPolicy.accountLockoutEnabled", false);
      }

      /** Default 5. */
      public static int GetInvalidLoginsBeforeLockout() {
         return getInt("passwordPolicy.invalidLoginsBeforeLockout", 5);
      }

      /** Default 10. */
      public static int GetAccountLockoutIntervalMinutes() {
         return getInt("passwordPolicy.accountLockoutIntervalMinutes", 10);
      }

      /** Default false. */
      public static boolean GetAdminAccountCanLockout() {
         return getBoolean("passwordPolicy.adminAccountCanLockout", false);
      }
   }

   /**
    * The LDAP sync schedule and Kerberos realm naming. A start time without a row is
    * DateUtil.MAX_DATE_VALUE, which means the sync is disabled.
    */
   public static class LDAP {

      /**
       * Each name is shared by its getter and setter, so a value written is the one read back.
       */
      private static final String SYNC_START_TIME = "ldap.syncStartTime";
      private static final String SYNC_INTERVAL_MS = "ldap.syncIntervalMs";

      /** Default false: realm names are upper-cased. */
      public static boolean isKerberosRealmLowerCaseAllowed() {
         return getBoolean("ldap.kerberosRealmLowerCaseAllowed", false);
      }

      public static Date getSyncStartTime() {
         String value = read(SYNC_START_TIME);
         // Only a missing row means disabled; any stored number, even 0, is taken as a real start
         // time in epoch milliseconds.
         return value == null ? DateUtil.MAX_DATE_VALUE : new Date(Long.parseLong(value.trim()));
      }

      public static void setSyncStartTime(Date startTime) {
         // startTime must not be null. Storing MAX_DATE_VALUE writes the same instant a missing
         // row gives, so the sync reads back as disabled.
         write(SYNC_START_TIME, Long.toString(startTime.getTime()));
      }

      /** Default 24 hours. */
      public static long getSyncInternvalInMs() {
         // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
         return getLong(SYNC_INTERVAL_MS, 24L * 60 * 60 * 1000);
      }

      public static void setSyncIntervalInMs(long intervalMs) {
         // Stored as decimal text, which getLong reads back with surrounding spaces trimmed.
         write(SYNC_INTERVAL_MS, Long.toString(intervalMs));
      }
   }

   /**
    * Failover between cells. The two heartbeat thresholds use the same names as the
    * configuration service keys that FailoverServiceManagerImpl.init reads.
    */
   public static class Failover {

      /** Time to live of failover messages (default 60000). */
      public static long getMessageTimeToLiveMs() {
         return getLong("vcloud.failover.messageTimeToLiveMsecs", 60000);
      }

      /** Default 60000. */
      public static long getMinimumSinceLastFailureMs() {
         return getLong("vcloud.failover.minimumSinceLastFailureMsecs", 60000);
      }

      /** Default 2. */
      public static int getMinimumSuccessCount() {
         return getInt("vcloud.failover.minimumSuccessCount", 2);
      }

      /** Recommendations started per run: 0 none, negative all (default 5). */
      public static int getMaxRecommedationsPerRun() {
         return getInt("vcloud.failover.maxRecommendationsPerRun", 5);
      }

      /** Default 30000. */
      public static long getMessageWaitTimeoutMs() {
         return getLong("vcloud.failover.messageWaitTimeoutMsecs", 30000);
      }

      /** Default 1000. */
      public static long getDelayBetweenRecommendationExecutionMs() {
         return getLong("vcloud.failover.delayBetweenRecommendationExecutionMsecs", 1000);
      }
   }

   public static class Monitoring {

      /** Period of the ActiveMQ health check; 0 or less turns it off (default 60000). */
      public static long getActiveMQMonitorCheckDelayMs() {
         return getLong("monitoring.activeMQMonitorCheckDelayMsecs", 60000);
      }

      /** Default 10000. */
      public static long getActiveMQMonitorMessageTimeoutMs() {
         return getLong("monitoring.activeMQMonitorMessageTimeoutMsecs", 10000);
      }
   }

   public static class VcProxy {

      /** Time to live of blocking task update messages; 0 never expires (default 300000). */
      public static long getMessageTimeToLiveMs() {
         return getLong("vcproxy.messageTimeToLiveMsecs", 300000);
      }
   }

   public static class Tasks {

      /** Ids per query when tasks are read in batches; must be positive (default 1000). */
      public static int getTaskBatchSize() {
         return getInt("tasks.batchSize", 1000);
      }
   }
}
