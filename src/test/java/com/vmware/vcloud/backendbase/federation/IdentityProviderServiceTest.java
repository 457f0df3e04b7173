/*
 * Checks an org's identity providers, SAML metadata and federation key store against the program's
 * context. Orgs are created fresh under the system security context. Federation changes go through
 * the security manager or the identity provider service and are then read back through the
 * service. The tests also check that certain entries of the SAML metadata cache are removed when
 * settings change, and that the tenant key manager factory serves the org's current signing
 * certificate. createOrg and updateFederation are static so that SamlWebTest can set up its orgs
 * with them.
 */
package com.vmware.vcloud.backendbase.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.key.KeyManager;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.OrgFederationSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.backendbase.federation.identity.FederationSettings;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.federation.impl.TenantKeyManagerFactory;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.security.context.TenantData;

/**
 * An organization's identity providers and federation settings, through the security manager and
 * the identity provider service of the program's context.
 */
public class IdentityProviderServiceTest {

   private static ISecurityManager securityManager;
   private static IdentityProviderService providerService;
   private static Cache cache;
   private static ApplicationContext context;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      securityManager = (ISecurityManager) context.getBean("securityManager");
      providerService = (IdentityProviderService) context.getBean("identityProviderServiceBean");
      cache = (Cache) context.getBean("samlMetadataCache");
   }

   /**
    * The name is the prefix plus the first 8 characters of a random UUID, for example "idp-"
    * followed by 8 hex digits, so repeated runs do not collide on names. The system context is
    * held only for the create call.
    */
   static BaseObjectId createOrg(ISecurityManager securityManager, String prefix) {
      OrgSpec spec = new OrgSpec();
      spec.setName(prefix + UUID.randomUUID().toString().substring(0, 8));
      spec.setDisplayName(spec.getName());
      spec.setDescription("");
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.CreateOrganization(spec).getOrganizationId();
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /**
    * With null metadata the update carries no SAML settings, which is how the tests disable
    * federation without touching the stored metadata.
    */
   static void updateFederation(ISecurityManager securityManager, BaseObjectId orgId, boolean enabled, String metadata) {
      OrgFederationSettings settings = new OrgFederationSettings();
      // Only the org's id is set in the reference; its name is left empty.
      settings.setOrgRef(new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", ""));
      settings.setEnabled(enabled);
      if (metadata != null) {
         SamlIdentityProviderSettings saml = new SamlIdentityProviderSettings();
         saml.setMetadata(metadata);
         settings.setSamlIdentityProviderSettings(saml);
      }
      securityManager.setSystemSecurityContext();
      try {
         securityManager.updateFederationSettings(settings);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void identityProvidersOfAnOrg() throws Exception {
      BaseObjectId orgId = createOrg(securityManager, "idp-");
      // A new org starts with an enabled integrated provider and no SAML provider at all.
      IdentityProvider integrated = providerService.getIdentityProvider(orgId, IdentityProviderType.INTEGRATED);
      assertTrue(integrated.isEnabled());
      assertNull(providerService.getIdentityProvider(orgId, IdentityProviderType.SAML));

      String metadata = new TestIdentityProvider().metadata();
      // The metadata is stored trimmed: the padded input is read back equal to the bare metadata.
      updateFederation(securityManager, orgId, true, "  " + metadata + "\n");
      assertTrue(providerService.getIdentityProvider(orgId, IdentityProviderType.SAML).isEnabled());
      assertEquals(metadata, providerService.getSamlIdentityProviderSettings(orgId).getMetadata());
      assertTrue(providerService.getFederationSettings(orgId).isEnabled());

      // disabling drops the org's metadata marker, so the metadata provider reloads
      cache.put(new Element(orgId.toString(), null));
      // Disabling must remove the entry keyed by the org id that was just put into the cache.
      updateFederation(securityManager, orgId, false, null);
      assertFalse(providerService.getIdentityProvider(orgId, IdentityProviderType.SAML).isEnabled());
      assertFalse(providerService.getFederationSettings(orgId).isEnabled());
      assertNull(cache.get(orgId.toString()));
      // Disabling keeps the stored metadata, so enabling again needs no new upload.
      assertEquals(metadata, providerService.getSamlIdentityProviderSettings(orgId).getMetadata());
   }

   @Test
   public void badMetadataIsRefused() throws Exception {
      BaseObjectId orgId = createOrg(securityManager, "badmd-");
      // Empty, blank, wrong-root and unterminated inputs must each raise BadRequestException, and
      // none of them may leave a SAML provider behind.
      for (String metadata : new String[] { "", "   ", "<not-metadata/>", "<md:EntityDescriptor" }) {
         SamlIdentityProviderSettings settings = new SamlIdentityProviderSettings();
         settings.setMetadata(metadata);
         try {
            providerService.updateSamlIdentityProvider(orgId, settings);
            fail("metadata accepted: " + metadata);
         } catch (BadRequestException expected) {
         }
      }
      assertNull(providerService.getIdentityProvider(orgId, IdentityProviderType.SAML));
   }

   @Test
   public void signingKeyStoreOfAnOrg() throws Exception {
      BaseObjectId orgId = createOrg(securityManager, "keys-");
      // The org's name is needed both to generate a key store and as the tenant name for the key
      // manager.
      String name = new HibernateOrganizationDao().get(orgId).getName();
      FederationSettings settings = providerService.getFederationSettings(orgId);
      // A new org already has federation settings with a key store, and the key manager serves its
      // certificate.
      X509Certificate first = FederationUtil.getCertificate(settings.getKeyStore());
      assertEquals(first, keyManagerCertificate(name, orgId));

      // regenerating replaces the certificate and drops the SP metadata marker of the org
      String providerKey = "samlMetadataProvider." + orgId;
      // This marker is keyed "samlMetadataProvider." plus the org id, unlike the bare org id used
      // above. It must be gone after the key store is replaced.
      cache.put(new Element(providerKey, null));
      providerService.createOrUpdateFederationSettings(orgId, FederationUtil.generateKeyStore(name));
      X509Certificate second = FederationUtil.getCertificate(providerService.getFederationSettings(orgId).getKeyStore());
      assertFalse(first.equals(second));
      assertNull(cache.get(providerKey));
      assertEquals(second, keyManagerCertificate(name, orgId));

      try {
         // Three bytes that are not a key store make the call throw, and the certificate checked
         // afterwards is still the second one.
         providerService.createOrUpdateFederationSettings(orgId, new byte[] { 1, 2, 3 });
         fail("a broken key store was stored");
      } catch (RuntimeException expected) {
      }
      assertEquals(second, FederationUtil.getCertificate(providerService.getFederationSettings(orgId).getKeyStore()));

      providerService.deleteFederationSettings(orgId);
      // Once the settings are deleted, the service returns null for them.
      assertNull(providerService.getFederationSettings(orgId));
      // the system tenant (no name) gets the default key store
      assertNotNull(keyManagerCertificate(null, orgId));
   }

   /**
    * Puts tenant data for the org on the current security context, which the factory reads. The
    * cast requires that context to be a MultitenantSecurityContext. The context is cleared in
    * finally, so the tenant does not stay on this thread. The certificate is read under the alias
    * "signingkey".
    */
   private static X509Certificate keyManagerCertificate(String tenantName, BaseObjectId orgId) {
      TenantKeyManagerFactory factory = (TenantKeyManagerFactory) context.getBean("tenantKeyManagerFactory");
      ((MultitenantSecurityContext) SecurityContextHolder.getContext())
            .setTenant(new TenantData(tenantName, new HibernateOrganizationDao().get(orgId)));
      try {
         KeyManager keyManager = factory.createInstance();
         return keyManager.getCertificate("signingkey");
      } finally {
         SecurityContextHolder.clearContext();
      }
   }
}
