/*
 * Tests localization resources three ways: rows written through the resource manager and read
 * through the localization service, property bundles uploaded over HTTP to the URL the service
 * hands out and parsed by an import job, and the clean-up that deletes resources no job names.
 * Each test uses a fresh random service namespace. Upload tests tell their job apart by comparing
 * job ids before and after the upload, then poll the jobs table until that job leaves the
 * in-progress status.
 */
package com.vmware.ssdc.backendbase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.JobStatus;
import com.vmware.vcloud.api.presentation.entity.common.LocalizationResourceSpec;
import com.vmware.vcloud.api.presentation.service.LocalizationService;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Localization resources: reads, bundle uploads through the transfer servlet, and the clean-up of
 * resources nothing refers to.
 */
public class LocalizationTest {

   private static ISecurityManager securityManager;
   private static LocalizationService localizationService;
   private static LocalizationResourceManager resourceManager;
   /**
    * Used for reading and writing the jobs table directly.
    */
   private static JdbcTemplate db;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      localizationService = (LocalizationService) TestProgram.start().getBean("localizationService");
      resourceManager = (LocalizationResourceManager) TestProgram.start().getBean("localizationResourceManager");
      db = new JdbcTemplate((DataSource) TestProgram.start().getBean("dataSource"));
   }

   private static String uniqueService() {
      return "com.example.l10n." + UUID.randomUUID().toString().substring(0, 8);
   }

   /**
    * Takes alternating keys and values; an odd count throws out of bounds. Each call runs in its
    * own transaction, and finally rolls back if the add failed before the commit.
    */
   private static void store(String service, String locale, String... keysAndValues) {
      Map<String, String> entries = new HashMap<String, String>();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         entries.put(keysAndValues[i], keysAndValues[i + 1]);
      }
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         resourceManager.addlocalizationResource(service, locale, entries);
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   @Test
   public void readTemplatesAndResources() {
      String service = uniqueService();
      store(service, "en", "greeting", "Hello {0}", "bye", "Bye");
      store(service, "fr", "greeting", "Bonjour {0}");
      // Storing en again keeps greeting and changes bye, so en ends with 2 entries and
      // bye=Goodbye.
      store(service, "en", "bye", "Goodbye");

      assertEquals("Hello {0}", localizationService.getLocalizationTemplate(service, "en", "greeting"));
      // There is no de resource, and no fallback to en: null.
      assertNull(localizationService.getLocalizationTemplate(service, "de", "greeting"));
      Map<String, String> english = localizationService.getLocalizationResource(service, "en");
      assertEquals("Goodbye", english.get("bye"));
      assertEquals(2, english.size());
      // An empty service namespace gives null.
      assertNull(localizationService.getLocalizationResource("", "en"));

      LocalizationResourceSpec found = null;
      for (LocalizationResourceSpec spec : localizationService.getAllResources(Arrays.asList("de", "fr", "en"))) {
         if (service.equals(spec.getServiceNamespace())) {
            found = spec;
         }
      }
      // With de absent, the resource picked for this namespace is the fr one, the first listed
      // locale that exists.
      assertEquals("fr", found.getLocale());
      assertEquals("Bonjour {0}", found.getEntries().get("greeting"));
   }

   /**
    * A zip with one entry whose name gives the locale, holding the text as UTF-8.
    */
   private static byte[] zip(String name, String text) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream(bytes);
      zip.putNextEntry(new ZipEntry(name));
      zip.write(text.getBytes("UTF-8"));
      zip.closeEntry();
      zip.close();
      return bytes.toByteArray();
   }

   /** Starts an upload as the system administrator and sends the bundle to the URL it gives. */
   private static void upload(String service, byte[] bundle) throws Exception {
      URL url;
      // Starting the upload needs the system context; it is cleared before the PUT, which is sent
      // to the returned URL with no security context set.
      securityManager.setSystemSecurityContext();
      try {
         url = localizationService.initiateBundleUpload(service, Long.valueOf(bundle.length));
      } finally {
         securityManager.clearSecurityContext();
      }
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      out.write(bundle);
      out.close();
      // 200 only means the bytes arrived; parsing runs later as an import job.
      assertEquals(200, connection.getResponseCode());
   }

   private static List<Map<String, Object>> importJobs() {
      return db.queryForList("SELECT id, status FROM jobs WHERE operation = 'IMPORT_LOCALIZATION_RESOURCE'");
   }

   /** Waits until the import job that was not there before has ended, and returns its status. */
   private static int awaitNewJob(List<Map<String, Object>> before) throws Exception {
      for (int i = 0; i < 100; i++) {
         for (Map<String, Object> job : importJobs()) {
            boolean isNew = true;
            for (Map<String, Object> old : before) {
               isNew &= !old.get("id").equals(job.get("id"));
            }
            int status = ((Number) job.get("status")).intValue();
            if (isNew && status != JobStatus.STATUS_PROGRESS.getValue().intValue()) {
               return status;
            }
         }
         Thread.sleep(100);
      }
      fail("the import job did not end");
      // Never reached, since fail throws.
      return -1;
   }

   @Test
   public void uploadBundleIsParsedIntoResources() throws Exception {
      String service = uniqueService();
      List<Map<String, Object>> before = importJobs();
      // "formula=a=b" splits at the first '=' so its value is a=b; the line without '=' and the
      // one with an empty key are left out, and the file name makes the locale de_DE.
      upload(service, zip("de_DE.properties", "title=Titel\nformula=a=b\nno delimiter\n=skipped\n"));
      assertEquals(JobStatus.STATUS_SUCCESS.getValue().intValue(), awaitNewJob(before));
      Map<String, String> expected = new HashMap<String, String>();
      expected.put("title", "Titel");
      expected.put("formula", "a=b");
      assertEquals(expected, localizationService.getLocalizationResource(service, "de_DE"));
   }

   @Test
   public void overLongKeyOrValueIsRefused() throws Exception {
      // One key, then one value, of 2001 characters each make the whole job fail, and even the
      // valid ok=fine line is not stored.
      String tooLong = StringUtils.repeat("x", 2001);
      String service = uniqueService();
      List<Map<String, Object>> before = importJobs();
      upload(service, zip("en.properties", "ok=fine\n" + tooLong + "=value\n"));
      assertEquals(JobStatus.STATUS_FAILURE.getValue().intValue(), awaitNewJob(before));
      // Taken again so the first failed job does not count as the new one.
      before = importJobs();
      upload(service, zip("en.properties", "ok=fine\nkey=" + tooLong + "\n"));
      assertEquals(JobStatus.STATUS_FAILURE.getValue().intValue(), awaitNewJob(before));
      assertNull(localizationService.getLocalizationResource(service, "en"));
   }

   @Test
   public void unreferencedExternalResourcesAreDeleted() {
      String unused = uniqueService();
      store(unused, "en", "k", "v");
      // a namespace some job record still names is kept
      String used = uniqueService();
      store(used, "en", "k", "v");
      String jobId = UUID.randomUUID().toString();
      // A raw job row naming the used namespace as its service; it is deleted again in finally.
      db.update("INSERT INTO jobs (id, status, job_type, service_name) VALUES (?, 3, 0, ?)", jobId, used);
      securityManager.setSystemSecurityContext();
      try {
         // Runs in the system context, like the upload start.
         localizationService.deleteOldExternalLocalizationResources();
      } finally {
         securityManager.clearSecurityContext();
         db.update("DELETE FROM jobs WHERE id = ?", jobId);
      }
      assertNull(localizationService.getLocalizationResource(unused, "en"));
      assertEquals("v", localizationService.getLocalizationTemplate(used, "en", "k"));
      // The kept namespace is still among the service names.
      assertTrue(resourceManager.getAllServiceNames().contains(used));
   }
}
