/*
 * Tests the program's Kerberos realm and domain-to-realm settings against both its stored rows and
 * the JVM's live Kerberos configuration, read through sun.security.krb5.Config. Names get random
 * parts because these JVM-wide tables are shared with other classes and runs, and each test
 * restores what it changed in a finally block. The first test walks through create, a refused
 * remap, edit, clear and reload, deleting a mapping, and deleting a realm along with its mappings.
 * The second checks that updateKerberosSettings refuses blank values with specific message IDs
 * without storing anything, and replaces the whole set when the lists are valid.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.krb5.Config;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;

/**
 * Realms and domain mappings, stored and applied to the JVM's
 * Kerberos configuration.
 */
public class KerberosRealmTest {

   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
   }

   /**
    * Eight characters of a random UUID, enough to keep names unique across runs.
    */
   private static String unique() {
      return UUID.randomUUID().toString().substring(0, 8);
   }

   private static KerberosRealmSpec realm(String name, String kdc) {
      KerberosRealmSpec spec = new KerberosRealmSpec();
      spec.setRealm(name);
      spec.setKdc(kdc);
      return spec;
   }

   private static KerberosDomainRealmMapping mapping(String domain, String realm) {
      KerberosDomainRealmMapping mapping = new KerberosDomainRealmMapping();
      mapping.setDomain(domain);
      mapping.setRealm(realm);
      return mapping;
   }

   /**
    * Reads only the stored side through getAllKerbDomains and matches the domain exactly,
    * returning null when there is no row. It is used beside the JDK lookups to show that both
    * sides agree.
    */
   private static String storedRealmOf(String domain) {
      for (KerberosDomainRealmMapping mapping : securityManager.getAllKerbDomains()) {
         if (mapping.getDomain().equals(domain)) {
            return mapping.getRealm();
         }
      }
      return null;
   }

   @Test
   public void realmsAndMappingsAreStoredAndAppliedToTheJdk() throws Exception {
      // the realm is given in lower case and applied in upper case
      String realm = "r" + unique() + ".krb.test";
      String other = "o" + unique() + ".krb.test";
      String domain = "d" + unique() + ".krb.test";
      try {
         // Realm names are given in lower case here; create returns the stored spec with the KDC
         // unchanged.
         assertEquals("127.0.0.1:7088", securityManager.createKerbRealmConfig(realm, "127.0.0.1:7088").getKdc());
         securityManager.createKerbRealmConfig(other, "127.0.0.1:7089");
         assertEquals("127.0.0.1:7088", securityManager.getKerbRealmConfig(realm));
         // The JDK has the realm only under its upper-case name.
         assertEquals("127.0.0.1:7088", Config.getInstance().getKDCList(realm.toUpperCase()));
         boolean listed = false;
         for (KerberosRealmSpec spec : securityManager.getAllKerbRealms()) {
            // ORed over all rows, so one matching row is enough; the stored row keeps the
            // lower-case name as given.
            listed |= spec.getRealm().equals(realm) && spec.getKdc().equals("127.0.0.1:7088");
         }
         assertTrue(listed);
         // the default realm the JDK reads is still there
         Config.getInstance().getDefaultRealm();

         assertEquals(domain, securityManager.createKerbDomainRealmMapping(domain, realm).getDomain());
         // The lookup takes the domain in upper case and still finds it, and it returns the realm
         // upper-cased.
         assertEquals(realm.toUpperCase(), securityManager.getKerbDomainRealmMapping(domain.toUpperCase()));
         assertEquals(realm.toUpperCase(), Config.getInstance().get("domain_realm", domain));
         // The stored row keeps the realm's original lower case, unlike the JDK table.
         assertEquals(realm, storedRealmOf(domain));

         // a mapped domain is not moved by create, and nothing is stored
         try {
            securityManager.createKerbDomainRealmMapping(domain, other);
            fail("a domain was remapped");
         } catch (LMException expected) {
            assertEquals("KERBEROS_DOMAIN_CANNOT_BE_REMAPPED", expected.getKey());
         }
         assertEquals(realm, storedRealmOf(domain));

         // edit, unlike create, moves a mapped domain, both in the JDK and in the database.
         securityManager.editKerbDomainRealmMapping(domain, other);
         assertEquals(other.toUpperCase(), Config.getInstance().get("domain_realm", domain));
         assertEquals(other, storedRealmOf(domain));

         // the start's load rebuilds the JDK's tables from the database
         KerberosConfigurationManager.getInstance().clear();
         // After clear, the program's lookups no longer see the realm even though its row is still
         // stored.
         assertNull(securityManager.getKerbRealmConfig(realm));
         securityManager.loadKerberosConfigurations();
         assertEquals("127.0.0.1:7088", Config.getInstance().getKDCList(realm.toUpperCase()));
         // The reload brings back the edited mapping, not the original one.
         assertEquals(other.toUpperCase(), securityManager.getKerbDomainRealmMapping(domain));

         securityManager.deleteKerbDomainRealmMapping(domain);
         assertNull(securityManager.getKerbDomainRealmMapping(domain));
         assertNull(storedRealmOf(domain));

         // deleting a realm takes its mappings along, in the database and in the JDK
         securityManager.createKerbDomainRealmMapping(domain, other);
         // Deleting the realm must also remove the mapping just created for it, in the JVM and in
         // the stored rows.
         securityManager.deleteKerbRealmConfig(other);
         assertNull(securityManager.getKerbRealmConfig(other));
         assertNull(securityManager.getKerbDomainRealmMapping(domain));
         assertNull(storedRealmOf(domain));
      } finally {
         // By this point other has already been deleted, so the cleanup relies on deleting a
         // missing realm being harmless.
         securityManager.deleteKerbRealmConfig(realm);
         securityManager.deleteKerbRealmConfig(other);
         // the JVM-wide tables as the database has them, also after a failure between clear and load
         securityManager.loadKerberosConfigurations();
      }
   }

   @Test
   public void updateRefusesBlanksAndReplacesTheSettings() throws Exception {
      // Snapshots the current settings, because update replaces the whole set and the finally
      // block puts them back.
      List<KerberosRealmSpec> realms = securityManager.getAllKerbRealms();
      List<KerberosDomainRealmMapping> mappings = securityManager.getAllKerbDomains();
      // Already in upper case, so the JDK lookups at 559 and 560 can use the name as it is.
      String realm = ("U" + unique() + ".KRB.TEST").toUpperCase();
      String domain = "u" + unique() + ".krb.test";
      List<KerberosDomainRealmMapping> none = Collections.emptyList();
      // Each row has realms, mappings and the expected message ID, with exactly one field blank. A
      // mapping with a null realm is reported as KERBEROS_REALM_BLANK, not as a blank domain.
      Object[][] refused = {
            {Arrays.asList(realm("", "127.0.0.1:88")), none, MessageId.KERBEROS_REALM_BLANK},
            {Arrays.asList(realm(realm, "")), none, MessageId.KERBEROS_KDC_BLANK},
            {Arrays.asList(realm(realm, "127.0.0.1:88")), Arrays.asList(mapping("", realm)), MessageId.KERBEROS_DOMAIN_BLANK},
            {Arrays.asList(realm(realm, "127.0.0.1:88")), Arrays.asList(mapping(domain, null)), MessageId.KERBEROS_REALM_BLANK}};
      for (Object[] c : refused) {
         try {
            // Mappings come first, then realms; the casts undo the Object table.
            securityManager.updateKerberosSettings((List<KerberosDomainRealmMapping>) c[1], (List<KerberosRealmSpec>) c[0]);
            fail("blank settings taken: " + c[2]);
         } catch (BadRequestException expected) {
            assertEquals(c[2], expected.getMessageId());
         }
      }
      // None of the refused updates stored the realm.
      assertNull(securityManager.getKerbRealmConfig(realm));
      // a refused realm leaves no row that the next start's load trips on
      try {
         // The single-realm create reports an empty name as IllegalArgumentException, unlike the
         // BadRequestException from update.
         securityManager.createKerbRealmConfig("", "127.0.0.1:88");
         fail("an empty realm was taken");
      } catch (IllegalArgumentException expected) {
      }
      securityManager.loadKerberosConfigurations();

      // Copies of the snapshots plus one new realm and mapping, so every other setting survives
      // the replacement.
      List<KerberosRealmSpec> newRealms = new ArrayList<KerberosRealmSpec>(realms);
      newRealms.add(realm(realm, "127.0.0.1:7090"));
      List<KerberosDomainRealmMapping> newMappings = new ArrayList<KerberosDomainRealmMapping>(mappings);
      newMappings.add(mapping(domain, realm));
      try {
         securityManager.updateKerberosSettings(newMappings, newRealms);
         assertEquals("127.0.0.1:7090", Config.getInstance().getKDCList(realm));
         assertEquals(realm, Config.getInstance().get("domain_realm", domain));
         assertEquals(realm, storedRealmOf(domain));
      } finally {
         // Putting back the snapshot removes the added realm and mapping, as the two checks after
         // it confirm.
         securityManager.updateKerberosSettings(mappings, realms);
      }
      assertNull(securityManager.getKerbRealmConfig(realm));
      assertNull(storedRealmOf(domain));
   }
}
