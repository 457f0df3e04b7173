/*
 * Checks the locale manager that the program's start registers as the default. The user locale is
 * taken from the security context first, then from the session in SecurityContextHolder, then from
 * the JVM default; the provider locale comes from a global configuration property and is US when
 * that is unset. Each test changes shared state and restores it in finally so the other tests see
 * the defaults.
 */
package com.vmware.ssdc.backendbase.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LocaleManager;
import com.vmware.ssdc.util.LocaleManagerService;
import com.vmware.vcloud.common.configuration.ConfigurationScope;
import com.vmware.vcloud.common.configuration.ConfigurationService;

/**
 * The user's and the provider's locale through the locale manager the start registers.
 */
public class SecurityContextLocaleManagerTest {

   private static ISecurityManager securityManager;
   private static LocaleManager localeManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      localeManager = LocaleManagerService.getDefaultLocaleManager();
   }

   @Test
   public void userLocaleFromContextThenSessionThenDefault() throws Exception {
      // The default manager must be the very bean of the started program, or the checks below
      // would be testing some other manager.
      assertSame(TestProgram.start().getBean("securityContextLocaleManager"), localeManager);
      // A security context must be in place before its locale can be set.
      securityManager.setSystemSecurityContext();
      try {
         securityManager.getSecurityContext().setLocale(Locale.FRENCH);
         UserSession session = new UserSession();
         session.setLocale(Locale.GERMAN);
         SecurityContextHolder.setSession(session);
         // Both context and session hold a locale here; the context's French wins over the
         // session's German.
         assertEquals(Locale.FRENCH, localeManager.getUserLocale());

         securityManager.getSecurityContext().setLocale(null);
         assertEquals(Locale.GERMAN, localeManager.getUserLocale());

         SecurityContextHolder.setSession(null);
         // With neither set, the manager falls back to Locale.getDefault().
         assertEquals(Locale.getDefault(), localeManager.getUserLocale());
      } finally {
         securityManager.getSecurityContext().setLocale(null);
         SecurityContextHolder.setSession(null);
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void providerLocaleFromConfiguration() throws Exception {
      ConfigurationService configuration = (ConfigurationService) TestProgram.start().getBean("configurationService");
      // US is expected with the property unset.
      assertEquals(Locale.US, localeManager.getProviderLocale());
      // "fr_CA" means language fr and country CA, which equals Locale.CANADA_FRENCH.
      configuration.setProperty("settings.providerLocale", "fr_CA", ConfigurationScope.GLOBAL);
      try {
         assertEquals(Locale.CANADA_FRENCH, localeManager.getProviderLocale());
      } finally {
         // Clearing the global property restores the US provider locale for later tests.
         configuration.clearProperty("settings.providerLocale", ConfigurationScope.GLOBAL);
      }
   }
}
