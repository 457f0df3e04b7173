/*
 * Exercises ObjectConfigService against the test database and its objectConfigCache. Writes go
 * through inTransaction, reads run outside any transaction, and the cache is inspected directly to
 * see when entries exist. The service and cache are static and fetched once from the shared
 * context, so every test uses the same ones. Each test therefore works on freshly generated object
 * ids to keep its rows apart. The tests cover the setConfig overloads, typed reads with defaults,
 * the settings map, deletion, stale cache reads, eviction and the static conversion rules.
 */
package com.vmware.ssdc.backendbase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.dao.impl.HibernateObjectConfigDao;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.UnimplementedException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.ObjectConfig;
import com.vmware.vcloud.common.model.ObjectConfigId;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Per-object name/value settings, stored in the database and cached per object.
 */
public class ObjectConfigServiceTest {

   private static ObjectConfigService service;
   private static Cache cache;

   @BeforeClass
   public static void start() throws Exception {
      // The bean is cast to the Ehcache Cache so cacheEntries can walk its keys and look up their
      // elements.
      cache = (Cache) TestProgram.start().getBean("objectConfigCache");
      service = ObjectConfigService.getInstance();
   }

   /**
    * Runs the work in a transaction of the thread's conversation and commits it. If the work
    * throws, the commit is skipped and the finally rolls back. After a successful commit,
    * rollBackTransactionIfActive finds nothing active and does nothing.
    */
   private static void inTransaction(Runnable work) {
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         work.run();
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   @Test
   public void setGetTypedDeleteAndMap() {
      final BaseObjectId id = BaseObjectId.generate();
      final Date when = new Date(1700000000123L);
      inTransaction(new Runnable() {
         public void run() {
            // Three overloads address the same object: by class, by type name, and with the id
            // before the class. The later write of name replaces the earlier one, so the reads
            // below see second.
            service.setConfig(Organization.class, id, "limit", "42");
            service.setConfig("Organization", id, "name", "first");
            service.setConfig(id, Organization.class, "since", when);
            service.setConfig(Organization.class, id, "name", "second");
         }
      });
      assertEquals("second", service.getConfig(Organization.class, id, "name"));
      // The default's type picks the conversion: an Integer default turns the stored text 42 into
      // Integer 42.
      assertEquals(Integer.valueOf(42), service.getConfig(Organization.class, id, "limit", 0));
      assertEquals(when, service.getConfig(Organization.class, id, "since", new Date(0)));
      // No row named missing exists, so the Long default 7 comes back as given.
      assertEquals(Long.valueOf(7), service.getConfig(Organization.class, id, "missing", 7L));
      // A fresh id has no settings, and the plain read gives null rather than throwing.
      assertNull(service.getConfig(Organization.class, BaseObjectId.generate(), "name"));
      Map<String, String> expected = new HashMap<String, String>();
      expected.put("limit", "42");
      expected.put("name", "second");
      // The stored text of the date is read back rather than predicted, so the map comparison does
      // not depend on how the service writes a Date.
      expected.put("since", service.getConfig(Organization.class, id, "since"));
      assertEquals(expected, service.getAllObjectConfigSettingsAsMap(Organization.class, id));

      inTransaction(new Runnable() {
         public void run() {
            // Removes every name stored for the object; the checks below show that neither a
            // single read nor the map sees the old rows afterward.
            service.deleteAllConfigs(Organization.class, id);
         }
      });
      assertNull(service.getConfig(Organization.class, id, "name"));
      assertTrue(service.getAllObjectConfigSettingsAsMap(Organization.class, id).isEmpty());
   }

   @Test
   public void readsComeFromTheCacheUntilAWriteEvicts() {
      final BaseObjectId id = BaseObjectId.generate();
      inTransaction(new Runnable() {
         public void run() {
            service.setConfig(Organization.class, id, "color", "red");
         }
      });
      assertEquals("red", service.getConfig(Organization.class, id, "color"));
      // The read has filled the cache: exactly one live key mentions this id.
      assertEquals(1, cacheEntries(id));

      // a change behind the service's back is not seen while the entry is cached
      inTransaction(new Runnable() {
         public void run() {
            ObjectConfigId key = new ObjectConfigId();
            key.setObjectType("Organization");
            key.setObjectId(id);
            key.setName("color");
            // Changes the row through the DAO directly, so the service gets no chance to evict its
            // cached entry.
            HibernateObjectConfigDao dao = new HibernateObjectConfigDao();
            ObjectConfig row = dao.get(key);
            row.setValue("blue");
            dao.insertOrUpdate(row);
         }
      });
      // Still red: while the entry is cached, the service does not reread the database.
      assertEquals("red", service.getConfig(Organization.class, id, "color"));

      inTransaction(new Runnable() {
         public void run() {
            // A write to a different name of the same object evicts that object's cached entry, as
            // the zero count below shows.
            service.setConfig(Organization.class, id, "size", "L");
         }
      });
      assertEquals(0, cacheEntries(id));
      // With the entry gone, the read goes to the database and sees the change the DAO made.
      assertEquals("blue", service.getConfig(Organization.class, id, "color"));
   }

   /**
    * Counts cache keys whose string form contains the id. A key counts only when get still returns
    * an element for it, so a key that is listed but has no element adds nothing.
    */
   private static int cacheEntries(BaseObjectId id) {
      int count = 0;
      for (Object key : cache.getKeys()) {
         if (key.toString().contains(id.toString()) && cache.get(key) != null) {
            count++;
         }
      }
      return count;
   }

   @Test
   public void conversionsAndBadKeys() {
      // The text yes converts to FALSE despite a TRUE default, so the default is not a fallback
      // for boolean text.
      assertEquals(Boolean.FALSE, ObjectConfigService.convertConfigValue("yes", Boolean.TRUE));
      assertEquals(Double.valueOf(1.5), ObjectConfigService.convertConfigValue("1.5", 0d));
      Date fallback = new Date(5);
      // For a java.util.Date default, unparsable text gives back the default; numbers instead
      // throw NumberFormatException, as tested below.
      assertEquals(fallback, ObjectConfigService.convertConfigValue("not a date", fallback));
      // A java.sql.Date default makes the text parse the way java.sql.Date.valueOf reads it, which
      // is how the expected value is built.
      assertEquals(java.sql.Date.valueOf("2024-02-29"),
            ObjectConfigService.convertConfigValue("2024-02-29", new java.sql.Date(0)));
      try {
         // A Character default has no conversion and raises UnimplementedException.
         ObjectConfigService.convertConfigValue("x", 'c');
         fail("an unsupported type was converted");
      } catch (UnimplementedException expected) {
      }
      try {
         ObjectConfigService.convertConfigValue("4x", 0);
         fail("a bad number was converted");
      } catch (NumberFormatException expected) {
      }
      try {
         // A blank type name is refused with IllegalArgumentException, whereas the null id below
         // fails with NullPointerException, so callers see two different exception types for bad
         // keys.
         service.getConfig(" ", BaseObjectId.generate(), "name");
         fail("a blank type was accepted");
      } catch (IllegalArgumentException expected) {
      }
      try {
         service.getConfig("Organization", null, "name");
         fail("a null id was accepted");
      } catch (NullPointerException expected) {
      }
   }
}
