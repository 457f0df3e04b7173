/*
 * Reads and writes installation settings as text rows through DbConfig, and all typed getters go
 * through getString. getLong and getInteger(name) require the row via getRequired and trim it
 * before parsing, while getInteger(name, default) falls back to the default when the row is
 * absent. setProperty writes through DbConfig, and clearProperty deletes the row inside a
 * transaction level of the thread's conversation.
 */
package com.vmware.vcloud.common.configuration;

import org.hibernate.criterion.Restrictions;

import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.library.db.DbConfigEntry;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Configuration properties of the installation, kept as name/value text rows in the db_config
 * table (the table DbConfig reads). Every read goes to the table, so a change applies to all
 * cells from their next read. Declared as a Spring bean.
 */
public class ConfigurationService {

   /** The value, or null when the property is not set. */
   public String getString(String name) {
      return DbConfig.read(name);
   }

   /** The value stored encrypted (see EncryptionManager), decrypted; null when not set. */
   public String getDecryptedString(String name) {
      String value = getString(name);
      // Decryption uses the default encrypter; an unset property skips decryption and stays null.
      return value == null ? null : EncryptionManager.getDefaultEncrypter().Decrypt(value);
   }

   /** The value as a long; IllegalStateException when the property is not set. */
   public long getLong(String name) {
      return Long.parseLong(getRequired(name));
   }

   /** The value as an int; IllegalStateException when the property is not set. */
   public int getInteger(String name) {
      return Integer.parseInt(getRequired(name));
   }

   public int getInteger(String name, int defaultValue) {
      String value = getString(name);
      // The value is trimmed before parsing, so " 8 " gives 8; text that is not a number throws
      // NumberFormatException rather than falling back to the default.
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   private String getRequired(String name) {
      String value = getString(name);
      if (value == null) {
         throw new IllegalStateException("Configuration property " + name + " is not set");
      }
      return value.trim();
   }

   public void setProperty(String name, String value, ConfigurationScope scope) {
      DbConfig.write(name, value);
   }

   public void clearProperty(String name, ConfigurationScope scope) {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         DbConfigEntry entry = (DbConfigEntry) conversation.createCriteria(DbConfigEntry.class)
               .add(Restrictions.idEq(name)).uniqueResult();
         if (entry != null) {
            conversation.delete(entry);
         }
         // The commit comes before the finally block, so rollBackTransactionIfActive only undoes
         // the level when the lookup or the delete threw; a missing row still commits and changes
         // nothing.
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }
}
