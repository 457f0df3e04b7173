/*
 * Exercises LdapManager's per-organization LDAP settings, the shared system LDAP provider and the
 * settings tests, all against one in-memory directory. The directory is started once for the class
 * and shut down after every test has run. Each test that touches organization settings creates its
 * own uniquely named organization, so those tests share no organization state. The system provider
 * is shared by every organization, so the test that edits it puts its fields back in a finally
 * block.
 */
package com.vmware.ssdc.backendbase.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.ssdc.backendbase.dao.LdapProviderDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestResult;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An organization's LDAP settings, the system LDAP provider, and testing settings against a real
 * directory.
 */
public class LdapSettingsTest {

   /**
    * The one directory used by all tests here; every spec built by LdapTestServer.spec(server)
    * targets its listen port.
    */
   private static InMemoryDirectoryServer server;
   private static ISecurityManager securityManager;
   private static LdapManager ldapManager;
   private static LdapProviderDao providerDao;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      ldapManager = (LdapManager) TestProgram.start().getBean("ldapManager");
      providerDao = (LdapProviderDao) TestProgram.start().getBean("ldapProviderDao");
      // Started after the beans are looked up; its port is picked when it starts, so specs can
      // only be built after this.
      server = LdapTestServer.start();
   }

   @AfterClass
   public static void stop() {
      // The true argument also closes client connections that are still open, so none outlive the
      // class.
      server.shutDown(true);
   }

   /**
    * Reads a classpath resource fully into memory, 4096 bytes at a time, for certificate and
    * keystore uploads; a missing resource gives a null stream and fails at the first read.
    */
   static byte[] resource(String name) throws Exception {
      InputStream in = LdapSettingsTest.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 at end of stream, which ends the loop; for example, a 5000-byte file is
      // read as 4096 bytes, then 904, then -1.
      for (int n; (n = in.read(buffer)) > 0;) {
         out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
   }

   @Test
   public void orgLdapModesAndSwitches() throws Exception {
      // A fresh organization starts with no LDAP source.
      EntityRef orgRef = LdapTestServer.createOrg("ldapmode-");
      assertEquals(OrgLdapMode.NONE, ldapManager.getOrgLdapSetting(orgRef).getLdapMode());

      // Reading the setting back shows the stored port and the maxResults of 100 from spec().
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, LdapTestServer.spec(server)));
      OrgLdapSetting custom = ldapManager.getOrgLdapSetting(orgRef);
      assertEquals(OrgLdapMode.CUSTOM, custom.getLdapMode());
      assertEquals(server.getListenPort(), custom.getLdapSpec().getPort());
      assertEquals(100, custom.getLdapSpec().getMaxResults());

      // Edits the spec that was read back, so the update still refers to the same provider; a spec
      // naming another provider is refused in the next test.
      LdapSpec changed = custom.getLdapSpec();
      changed.setSearchBase("ou=users," + LdapTestServer.BASE);
      changed.setUserNameRegex("^[a-z]+");
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, changed));
      LdapSpec stored = ldapManager.getOrgLdapSpec(BaseObjectId.from(orgRef));
      assertEquals("ou=users," + LdapTestServer.BASE, stored.getSearchBase());
      assertEquals("^[a-z]+", stored.getUserNameRegex());
      // spec() never sets a search format, so "%s" is what the manager stores when none is given.
      assertEquals("%s", stored.getUserNameSearchFormat());

      // SYSTEM mode takes no spec of its own; the custom users OU is kept on the setting instead.
      OrgLdapSetting system = LdapTestServer.setting(OrgLdapMode.SYSTEM, null);
      system.setCustomUsersOu("ou=users," + LdapTestServer.BASE);
      ldapManager.updateOrgLdapSetting(orgRef, system);
      assertEquals(OrgLdapMode.SYSTEM, ldapManager.getOrgLdapMode(orgRef));
      assertEquals("ou=users," + LdapTestServer.BASE, ldapManager.getOrgLdapSetting(orgRef).getCustomUsersOu());

      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.NONE, null));
      assertEquals(OrgLdapMode.NONE, ldapManager.getOrgLdapMode(orgRef));
      // Leaving CUSTOM drops the organization's own spec.
      assertNull(ldapManager.getOrgLdapSpec(BaseObjectId.from(orgRef)));
      // the shared system provider stays when the last other org leaves it
      assertNotNull(ldapManager.getOrgLdapSpec(Constants.SYS_ORG_ID));
   }

   @Test
   public void badSettingsAndSwitchWithMembersAreRefused() throws Exception {
      // Each refused update below must leave the organization in NONE, which is checked once they
      // have all failed.
      EntityRef orgRef = LdapTestServer.createOrg("ldapbad-");
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(null, null));
         fail("a setting without a mode was taken");
      } catch (IllegalArgumentException expected) {
      }
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, null));
         fail("CUSTOM without a spec was taken");
      } catch (IllegalArgumentException expected) {
      }
      try {
         // SYSTEM mode must come without a spec, the mirror of CUSTOM, which must come with one.
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.SYSTEM, LdapTestServer.spec(server)));
         fail("SYSTEM with a spec was taken");
      } catch (IllegalArgumentException expected) {
      }
      // Only one trust source is allowed: a PEM certificate and a keystore together are refused
      // before either is checked.
      LdapSpec both = LdapTestServer.spec(server);
      both.setSslCertificate(resource("/ldap/server.pem"));
      both.setKeystore(resource("/ldap/truststore.jks"));
      both.setKeystorePassword("changeit");
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, both));
         fail("a certificate and a keystore were taken together");
      } catch (LdapsParameterException expected) {
      }
      // The keystore cannot be opened with this password, so the update is refused as an invalid
      // keystore.
      LdapSpec badStore = LdapTestServer.spec(server);
      badStore.setKeystore(resource("/ldap/truststore.jks"));
      badStore.setKeystorePassword("wrong");
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, badStore));
         fail("a keystore with a wrong password was taken");
      } catch (InvalidJavaKeyStoreException expected) {
      }
      assertEquals(OrgLdapMode.NONE, ldapManager.getOrgLdapMode(orgRef));

      // From here on the organization has a working custom provider, which the remaining checks
      // need.
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, LdapTestServer.spec(server)));
      LdapSpec current = ldapManager.getOrgLdapSpec(BaseObjectId.from(orgRef));
      LdapSpec other = LdapTestServer.spec(server);
      // A spec whose self reference carries a random id, so it names a provider other than the
      // organization's own.
      other.setSelf(new EntityRef(UUID.randomUUID().toString(), "com.vmware.vcloud.entity.ldap", null));
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, other));
         fail("a spec of another provider was taken");
      } catch (LMException expected) {
      }
      // Starts from the stored spec, so the certificate is the only field that is wrong.
      current.setSslCertificate("not a certificate".getBytes());
      try {
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, current));
         fail("a bad certificate was taken");
      } catch (InvalidX509CertificateException expected) {
      }

      // carol is found in the custom directory and imported, so the organization now has a member
      // that comes from this source.
      List<UserSpec> found = securityManager.searchUsers(
            BaseObjectId.from(orgRef), "carol", false);
      UserSpec carol = found.get(0);
      carol.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importUser(carol);
      try {
         // The source cannot be removed while an imported member depends on it, and the mode stays
         // CUSTOM.
         ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.NONE, null));
         fail("the source was dropped while a member still comes from it");
      } catch (LMException expected) {
      }
      assertEquals(OrgLdapMode.CUSTOM, ldapManager.getOrgLdapMode(orgRef));
   }

   @Test
   public void systemLdapProvider() throws Exception {
      // The system organization is always in SYSTEM mode.
      assertEquals(OrgLdapMode.SYSTEM, ldapManager.getOrgLdapMode(securityManager.getOrgEntityRef(Constants.SYS_ORG_ID)));
      LdapSpec sysSpec = providerDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, true);
      // Saved so the finally block can put the system provider back on its original host.
      String host = sysSpec.getHostname();
      try {
         sysSpec.setRealm("EXAMPLE.COM");
         sysSpec.setSspiEnabled(true);
         ldapManager.updateSystemLdapSpec(sysSpec);
         ldapManager.updateSystemLdapCertificate(resource("/ldap/server.pem"));
         LdapSpec stored = providerDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, true);
         assertEquals("EXAMPLE.COM", stored.getRealm());
         assertTrue(stored.getSslCertificate().length > 0);
         try {
            // On the system path a bad certificate surfaces as BadRequestException, not as the
            // InvalidX509CertificateException of the organization path.
            ldapManager.updateSystemLdapCertificate("not a certificate".getBytes());
            fail("a bad certificate was taken");
         } catch (BadRequestException expected) {
         }
         // Only the stored SPN is checked afterwards; the keytab bytes are not read back.
         ldapManager.updateSystemLdapSspiKeytab(new byte[] {5, 2, 0}, "HTTP/cell.example.com@EXAMPLE.COM");
         stored = providerDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, true);
         assertEquals("HTTP/cell.example.com@EXAMPLE.COM", stored.getSspiSpn());
         try {
            ldapManager.updateSystemLdapKeyStore(resource("/ldap/truststore.jks"), "wrong");
            fail("a keystore with a wrong password was taken");
         } catch (InvalidJavaKeyStoreException expected) {
         }
      } finally {
         // Re-reads the stored spec and clears every field the test set, so later tests and
         // classes see the system provider as it was.
         LdapSpec restore = providerDao.getById(Constants.SYS_ORG_LDAP_PROVIDER_ID, true);
         restore.setRealm("");
         restore.setHostname(host);
         restore.setSslCertificate(null);
         restore.setSspiSpn(null);
         restore.setSspiKeytab(null);
         restore.setSspiEnabled(false);
         ldapManager.updateSystemLdapSpec(restore);
      }
   }

   @Test
   public void testSettingsAgainstTheDirectory() throws Exception {
      // A wrong bind password makes testLdapConnection return false rather than throw.
      assertTrue(ldapManager.testLdapConnection(LdapTestServer.spec(server)));
      LdapSpec wrongPassword = LdapTestServer.spec(server);
      wrongPassword.setPassword("wrong");
      assertFalse(ldapManager.testLdapConnection(wrongPassword));

      List<LdapSettingsTestResult> all = ldapManager.testLdap(LdapTestServer.spec(server));
      // Without a user name, testLdap returns nine results, and every one of them must have been
      // read successfully.
      assertEquals(9, all.size());
      for (LdapSettingsTestResult result : all) {
         assertTrue(result.getAttribute() + " not read", result.isSuccessful());
      }
      // With a user name, the results carry that user's values, here bob's mail and his group
      // devs.
      List<LdapSettingsTestResult> bob = ldapManager.testLdap(LdapTestServer.spec(server), "bob");
      assertTrue(containsValue(bob, "bob@example.com"));
      assertTrue(containsValue(bob, "devs"));
      try {
         // An empty name matches several users, and testLdap refuses it with LdapSearchException.
         ldapManager.testLdap(LdapTestServer.spec(server), "");
         fail("a name matching several users was taken");
      } catch (LdapSearchException expected) {
      }
   }

   /**
    * Linear scan for an exact match on getResult(); value must not be null.
    */
   private static boolean containsValue(List<LdapSettingsTestResult> results, String value) {
      for (LdapSettingsTestResult result : results) {
         if (value.equals(result.getResult())) {
            return true;
         }
      }
      return false;
   }
}
