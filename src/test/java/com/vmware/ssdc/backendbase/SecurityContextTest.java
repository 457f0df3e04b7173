/*
 * Checks how the security manager builds security contexts: which user, org, roles and operations
 * a context carries, how the system user entering another org is mapped to that org's hidden
 * system user, the system and anonymous fallbacks, switching orgs inside a session, and the
 * per-user context cache. Orgs and users come from SecurityFixture, each org with a random name.
 * After every test the restore hook puts the system context back, so a user, anonymous or session
 * context a test leaves on the thread does not leak into the next test. Two further tests go
 * through the SecurityService bean: one describes the current context, the other reads the cell's
 * SSL thumbprint from a key store written into a temporary home directory.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.entity.security.SecurityContextSpec;
import com.vmware.vcloud.api.presentation.service.SecurityService;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.common.configuration.ConfigurationScope;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.crypt.Crypt;
import com.vmware.vcloud.common.http.ProductKeyStore;

/**
 * Security contexts built from the roles of org users, admins working in other orgs, the system and
 * anonymous contexts, and the context cache.
 */
public class SecurityContextTest {

   /**
    * Fetched once per class from TestProgram and shared by all tests.
    */
   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
   }

   @After
   public void restore() {
      // Runs after every test, whatever its outcome; SecurityFixture sets no context of its own,
      // so the next test's fixture calls depend on this system context being back in place.
      securityManager.setSystemSecurityContext();
   }

   @Test
   public void contextCarriesOperationsOfUserRoles() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser admin = SecurityFixture.createUser(securityManager, org, "admin", SecurityFixture.ORG_ADMIN_ROLE_ID);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);

      // initSecurityContext installs the context on the current thread, where getSecurityContext
      // reads it back. The last argument is false here; with true, as in the next test, the
      // context's user becomes the org's hidden system user.
      securityManager.initSecurityContext(admin.getMemberId(), org.getOrganizationId(), false);
      SecurityContext adminContext = securityManager.getSecurityContext();
      assertEquals(admin.getMemberId(), adminContext.getUserId());
      assertEquals(org.getOrganizationId(), adminContext.getOrganizationId());
      assertEquals(org.getName(), adminContext.getOrganizationName());
      assertEquals("admin", adminContext.getUserName());
      // An org administrator role grants USER_CREATE but not admin status: isAdmin stays false and
      // SYS_ADMIN_ONLY is absent.
      assertFalse(adminContext.isAdmin());
      assertTrue(adminContext.getOperations().contains(Operation.USER_CREATE));
      assertFalse(adminContext.getOperations().contains(Operation.SYS_ADMIN_ONLY));
      // The admin's membership in this org is both listed among the context's org member ids and
      // reported as the login member id.
      assertTrue(adminContext.getOrgMemberIdList().contains(admin.getOrganizationMemberId()));
      assertEquals(admin.getOrganizationMemberId(), adminContext.getLoginMemberId());

      // The plain user's context shows its role by name and lacks USER_CREATE, which the admin
      // role had.
      SecurityContext userContext = securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      assertFalse(userContext.getOperations().contains(Operation.USER_CREATE));
      assertTrue(userContext.getRoles().contains("vApp User"));
   }

   @Test
   public void adminInAnotherOrgWorksAsItsHiddenSystemUser() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      // The system user asks for a context in another org with the flag true: the context's user
      // is that org's hidden system user, while the login user and login org stay the system user
      // and system org, and the admin flag and SYS_ADMIN_ONLY carry over.
      SecurityContext context = securityManager.buildSecurityContext(Constants.SYS_USER_ID, org.getOrganizationId(), true);
      assertEquals(securityManager.getHiddenSystemUser(org.getOrganizationId()), context.getUserId());
      assertEquals(org.getOrganizationId(), context.getOrganizationId());
      assertEquals(Constants.SYS_USER_ID, context.getLoginUserId());
      assertEquals(Constants.SYS_ORG_ID, context.getLoginOrgId());
      assertTrue(context.isAdmin());
      assertTrue(context.getOperations().contains(Operation.SYS_ADMIN_ONLY));
   }

   @Test
   public void systemAndAnonymousContexts() {
      // With the thread's context cleared, getSecurityContext falls back to the system user in the
      // system org with admin rights.
      securityManager.clearSecurityContext();
      SecurityContext system = securityManager.getSecurityContext();
      assertEquals(Constants.SYS_USER_ID, system.getUserId());
      assertEquals(Constants.SYS_ORG_ID, system.getOrganizationId());
      assertTrue(system.isAdmin());

      // The anonymous context is flagged anonymous and is never admin.
      securityManager.setAnonymousContext();
      assertTrue(securityManager.getSecurityContext().isAnonymous());
      assertFalse(securityManager.getSecurityContext().isAdmin());
      // with no session, switching org falls back to the anonymous context
      securityManager.switchOrganizationCurrentContext(Constants.SYS_ORG_ID);
      assertTrue(securityManager.getSecurityContext().isAnonymous());
   }

   @Test
   public void switchingOrgOfASessionAndRefusals() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);
      // login takes the user name, password, org name, two null arguments and a locale; the locale
      // chosen here must come back on the context built from the session.
      UserSession userSession = securityManager.login(user.getMemberName(), SecurityFixture.PASSWORD, org.getName(), null, null,
            Locale.FRENCH);
      securityManager.initSecurityContext(userSession);
      assertEquals(Locale.FRENCH, securityManager.getSecurityContext().getLocale());
      // The holder keeps the very session object that login returned, checked by identity.
      assertSame(userSession, SecurityContextHolder.getSession());
      // Switching to the org the session already belongs to keeps the same user on the context.
      securityManager.switchOrganizationCurrentContext(org.getOrganizationId());
      assertEquals(user.getMemberId(), securityManager.getSecurityContext().getUserId());

      try {
         // Constants.INVALID_ORG_ID must be refused; any RuntimeException counts.
         securityManager.buildSecurityContext(user.getMemberId(), Constants.INVALID_ORG_ID, false);
         fail("an invalid org was accepted");
      } catch (RuntimeException expected) {
      }
      // The user's own session context is still current at this point, and disabling the user
      // needs system rights.
      securityManager.setSystemSecurityContext();
      // disableUser goes through the security manager, so unlike the direct provider call in the
      // cache test the denial shows up at once.
      securityManager.disableUser(user);
      try {
         securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
         fail("a disabled user got a context");
      } catch (OperationDeniedException expected) {
      }
   }

   @Test
   public void contextsAreCachedUntilInvalidated() throws Exception {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);
      // Two builds for the same user and org give contexts with equal user id and equal
      // operations.
      SecurityContext first = securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      SecurityContext again = securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      assertEquals(first.getUserId(), again.getUserId());
      assertEquals(first.getOperations(), again.getOperations());
      // the cache may keep its entries in serialized form
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(first);

      // disabled behind the cache's back: the cached context is still served
      securityManager.getOrgMemberProvider(org.getOrganizationId()).enableUser(user.getOrganizationMemberId(), false);
      // The stale cached context is still served even though the user is now disabled.
      assertEquals(first.getUserId(),
            securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false).getUserId());

      ((CSecurityManager) securityManager).invalidateSecurityCacheForUser(org.getOrganizationId(), user.getMemberId());
      // Once invalidateSecurityCacheForUser, reachable only on the concrete CSecurityManager,
      // drops the entry, the next build reads the disabled state and is denied.
      try {
         securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
         fail("a stale context was served after the cache was invalidated");
      } catch (OperationDeniedException expected) {
      }
   }

   @Test
   public void securityServiceDescribesTheContext() throws Exception {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);
      SecurityService service = (SecurityService) TestProgram.start().getBean("securityService");
      // Logs in by org name with an English locale and installs the session's context, so the
      // service describes this user.
      UserSession session = securityManager.login(user.getMemberName(), SecurityFixture.PASSWORD, org.getName(), null, null, Locale.ENGLISH);
      securityManager.initSecurityContext(session);
      SecurityContextSpec spec = service.getSecurityContextSpec();
      // The spec reports the user name, the org id as a string, the org's display name as its full
      // name, the role, a non-empty operation list and user preferences.
      assertEquals("user", spec.getUserName());
      assertEquals(org.getOrganizationId().toString(), spec.getOrgId());
      assertEquals(org.getDisplayName(), spec.getOrgFullName());
      assertTrue(spec.getRoles().contains("vApp User"));
      assertFalse(spec.getOperations().isEmpty());
      assertNotNull(spec.getUserPreferences());
   }
   @Test
   public void cellSslThumbprintComesFromTheCellKeyStore() throws Exception {
      // A temporary directory gets an etc subfolder, where the key store file is written under the
      // file name that ProductKeyStore.JETTY gives.
      File home = Files.createTempDirectory("cell").toFile();
      new File(home, "etc").mkdir();
      // Signs a certificate with SHA256withRSA for the new key pair, with serial number 1, subject
      // CN=cell, valid from now for one hour (3600000 ms).
      KeyPair keyPair = Crypt.generateKeyPair();
      X509Certificate certificate = (X509Certificate) X509Util.generateCertificate(BigInteger.ONE, "SHA256withRSA",
            keyPair, new Date(), new Date(System.currentTimeMillis() + 3600000L), "CN=cell");
      // An empty JCEKS store, created by load(null, null), receives the private key and
      // certificate under the JETTY key alias, protected by the "ks-pass" password, and is then
      // written to the file.
      KeyStore keyStore = KeyStore.getInstance("JCEKS");
      keyStore.load(null, null);
      keyStore.setKeyEntry(ProductKeyStore.JETTY.getKeyAlias(), keyPair.getPrivate(), "ks-pass".toCharArray(),
            new Certificate[] { certificate });
      try (FileOutputStream out = new FileOutputStream(new File(home, "etc/" + ProductKeyStore.JETTY.getKeyStoreFileName()))) {
         keyStore.store(out, "ks-pass".toCharArray());
      }
      // The key store password goes into the global configuration in encrypted form under the
      // JETTY password property, where the service reads it.
      ConfigurationService configuration = (ConfigurationService) TestProgram.start().getBean("configurationService");
      configuration.setProperty(ProductKeyStore.JETTY.getKeyStorePasswordPropertyName(),
            EncryptionManager.getDefaultEncrypter().Encrypt("ks-pass"), ConfigurationScope.GLOBAL);
      // The home directory property points the service at the temporary directory; the previous
      // value is kept so the finally block can restore or clear it and remove the password
      // property, leaving the JVM and configuration as they were for later tests.
      String previousHome = System.getProperty("VCLOUD_HOME");
      System.setProperty("VCLOUD_HOME", home.getPath());
      try {
         SecurityService service = (SecurityService) TestProgram.start().getBean("securityService");
         // The thumbprint the service reports must equal the one X509Util computes from the
         // certificate that was stored.
         assertEquals(X509Util.calculateThumbprintString(certificate), service.getCellSslThumbprint());
      } finally {
         if (previousHome == null) {
            System.clearProperty("VCLOUD_HOME");
         } else {
            System.setProperty("VCLOUD_HOME", previousHome);
         }
         configuration.clearProperty(ProductKeyStore.JETTY.getKeyStorePasswordPropertyName(), ConfigurationScope.GLOBAL);
      }
   }
}
