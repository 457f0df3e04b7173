/*
 * Checks org settings on ISecurityManager, read and written through OrgSettings and its sections.
 * It covers the fallback of an org password policy to the global system policy, and per-user
 * preference settings. Each test makes its own org through SecurityFixture. The fallback test sets
 * a global configuration value and clears it in finally, so other tests see the default. The
 * preferences test drops the thread's conversation between steps, so each read starts fresh.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.OrgGeneralSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgGuestPersonalizationSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgOperationLimitsSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgResourceCleanupSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserPreferenceSettings;
import com.vmware.vcloud.api.presentation.entity.system.SystemPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.vapp.LeaseSettings;
import com.vmware.vcloud.common.configuration.ConfigurationScope;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Org settings read and written by section, the org and system password policies, and user
 * preferences.
 */
public class OrgSettingsTest {

   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
   }

   @Test
   public void updateAndReadOrgSettings() {
      // Sets the system security context so the settings calls below can run.
      securityManager.setSystemSecurityContext();
      IOrganization org = SecurityFixture.createOrg(securityManager);
      EntityRef orgRef = securityManager.getOrgEntityRef(org.getOrganizationId());

      OrgSettings defaults = securityManager.getOrgSettings(orgRef);
      assertTrue(defaults.getResourceCleanupSettings().isVappFlagDeletion());
      // A new org's default storage lease for vApp templates is 2592000 seconds, that is 30 days.
      assertEquals(2592000, defaults.getResourceCleanupSettings().getMaxVAppTemplateLeaseSettings().getStorageLeaseSeconds());
      // A new org's domain password reads back as an empty string, not null.
      assertEquals("", defaults.getGuestPersonalizationSettings().getDomainPassword());
      assertNotNull(defaults.getPasswordPolicySettings());

      // Every section is filled with values that differ from the defaults, so the read-back below
      // shows each one was stored.
      OrgSettings settings = new OrgSettings();
      settings.setOrgRef(orgRef);
      OrgGeneralSettings general = new OrgGeneralSettings();
      general.setDeployedVmQuota(3);
      general.setStoredVmQuota(4);
      general.setDelayAfterPowerOnSeconds(20);
      general.setUseServerBootSequence(true);
      settings.setGeneralDefSettings(general);
      OrgOperationLimitsSettings limits = new OrgOperationLimitsSettings();
      limits.setOpsPerOrgLimit(50);
      limits.setOpsPerUserLimit(5);
      limits.setConsolesPerVmLimit(2);
      settings.setOperationLimitsSettings(limits);
      OrgResourceCleanupSettings cleanup = new OrgResourceCleanupSettings();
      cleanup.setVappFlagDeletion(false);
      LeaseSettings lease = new LeaseSettings();
      lease.setDeploymentLeaseSeconds(3600);
      lease.setStorageLeaseSeconds(7200);
      cleanup.setMaxVAppLeaseSettings(lease);
      settings.setResourceCleanupSettings(cleanup);
      OrgGuestPersonalizationSettings guest = new OrgGuestPersonalizationSettings();
      guest.setDomainName("example.test");
      guest.setDomainUsername("joiner");
      guest.setDomainPassword("join-pass");
      settings.setGuestPersonalizationSettings(guest);
      OrgPasswordPolicySettings policy = new OrgPasswordPolicySettings();
      policy.setAccountLockoutEnabled(true);
      policy.setInvalidLoginsBeforeLockout(3);
      policy.setAccountLockoutIntervalMinutes(15);
      settings.setPasswordPolicySettings(policy);
      settings.setPublishCatalogAllowed(true);
      // Writes all sections in one call. The org is taken from the reference set on the settings.
      securityManager.updateOrgSettings(settings);

      OrgSettings read = securityManager.getOrgSettings(orgRef);
      assertEquals(3, read.getGeneralDefSettings().getDeployedVmQuota());
      assertEquals(4, read.getGeneralDefSettings().getStoredVmQuota());
      assertEquals(20, read.getGeneralDefSettings().getDelayAfterPowerOnSeconds());
      assertTrue(read.getGeneralDefSettings().isUseServerBootSequence());
      assertEquals(50, read.getOperationLimitsSettings().getOpsPerOrgLimit());
      assertEquals(5, read.getOperationLimitsSettings().getOpsPerUserLimit());
      assertEquals(2, read.getOperationLimitsSettings().getConsolesPerVmLimit());
      assertFalse(read.getResourceCleanupSettings().isVappFlagDeletion());
      assertEquals(3600, read.getResourceCleanupSettings().getMaxVAppLeaseSettings().getDeploymentLeaseSeconds());
      // The domain password comes back as it was written.
      assertEquals("join-pass", read.getGuestPersonalizationSettings().getDomainPassword());
      assertEquals("joiner", read.getGuestPersonalizationSettings().getDomainUsername());
      assertEquals(3, read.getPasswordPolicySettings().getInvalidLoginsBeforeLockout());
      assertTrue(read.isPublishCatalogAllowed());
      // The deployed-VM quota from the general section is also the org's default quota for new
      // members.
      assertEquals(3, securityManager.findOrg(org.getOrganizationId()).getDefDeployedVmQuota());
      // The lockout interval written with the settings is also returned by the org password policy
      // call.
      assertEquals(15, securityManager.getOrgPasswordPolicySettings(orgRef).getAccountLockoutIntervalMinutes());
   }

   @Test
   public void orgPasswordPolicyFallsBackToTheSystemPolicy() throws Exception {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      EntityRef orgRef = securityManager.getOrgEntityRef(org.getOrganizationId());
      ConfigurationService configuration = (ConfigurationService) TestProgram.start().getBean("configurationService");
      // A global value that no org overrides, so it should appear in both the system policy and
      // this new org's policy.
      configuration.setProperty("passwordPolicy.invalidLoginsBeforeLockout", "7", ConfigurationScope.GLOBAL);
      try {
         SystemPasswordPolicySettings system = securityManager.getSystemPasswordPolicySettings();
         assertEquals(7, system.getInvalidLoginsBeforeLockout());
         // Lockout stays off at system level, because only the threshold was set.
         assertFalse(system.isAccountLockoutEnabled());
         OrgPasswordPolicySettings policy = securityManager.getOrgPasswordPolicySettings(orgRef);
         // The org has no policy of its own, so it reports the system threshold and interval.
         assertEquals(7, policy.getInvalidLoginsBeforeLockout());
         assertEquals(system.getAccountLockoutIntervalMinutes(), policy.getAccountLockoutIntervalMinutes());
      } finally {
         // Cleared in finally so the global threshold does not leak into other tests, such as the
         // lockout login test.
         configuration.clearProperty("passwordPolicy.invalidLoginsBeforeLockout", ConfigurationScope.GLOBAL);
      }
   }

   @Test
   public void userPreferences() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "prefs", SecurityFixture.VAPP_USER_ROLE_ID);
      // each step is a request of its own, on a fresh conversation as the thread cleaner leaves it
      ConversationFactory.clearThreadLocal();

      UserPreferenceSettings defaults = securityManager.getUserPreferenceSettings(user.getMemberId(), org.getOrganizationId());
      // The preferences are keyed by the org member id, not by the user's member id.
      assertEquals(user.getOrganizationMemberId().toString(), defaults.getOrgUserId());
      // Defaults for a new user: 10 items per page and a lease alert time of 7200.
      assertEquals(10, defaults.getNumberOfItems());
      assertEquals(7200, defaults.getDeploymentLeaseAlertTime());
      ConversationFactory.clearThreadLocal();

      defaults.setNumberOfItems(25);
      defaults.setStartPage(2);
      // Writes back the object that was read, with two fields changed.
      securityManager.updateUserPreferenceSettings(defaults);
      ConversationFactory.clearThreadLocal();
      // Read again on a fresh conversation, so the values come from storage.
      UserPreferenceSettings read = securityManager.getUserPreferenceSettings(user.getMemberId(), org.getOrganizationId());
      assertEquals(25, read.getNumberOfItems());
      assertEquals(2, read.getStartPage());
   }
}
