/*
 * Checks login tokens on ISecurityManager. A token is made for a user with createLoginToken, used
 * with loginWithToken to open a session, and exchanged with renewLoginToken. Each test makes its
 * own org and user through SecurityFixture. The refusal test changes a token byte, sets the global
 * token lifetime to zero, and evicts the user, restoring the lifetime setting afterwards.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.ssdc.library.exceptions.LoginTokenException;
import com.vmware.ssdc.util.Convert;
import com.vmware.vcloud.common.configuration.ConfigurationScope;
import com.vmware.vcloud.common.configuration.ConfigurationService;

/**
 * Login tokens: made, renewed and used to log in; changed, expired or outdated ones are refused.
 */
public class LoginTokenTest {

   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
   }

   @Test
   public void createRenewAndLogInWithToken() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "tokenuser", SecurityFixture.VAPP_USER_ROLE_ID);
      String token = securityManager.createLoginToken(org.getOrganizationId(), "tokenuser");

      // The token stands in for the password: the session belongs to the token's user and org.
      UserSession session = securityManager.loginWithToken(org.getOrganizationId(), "tokenuser", token, Locale.ENGLISH);
      assertNotNull(session);
      assertEquals(user.getMemberId(), session.getUserId());
      assertEquals(org.getOrganizationId(), session.getLoginOrganizationId());

      // The renewed token works for login as well.
      String renewed = securityManager.renewLoginToken(org.getOrganizationId(), "tokenuser", token);
      assertEquals(user.getMemberId(),
            securityManager.loginWithToken(org.getOrganizationId(), "tokenuser", renewed, Locale.ENGLISH).getUserId());
   }

   @Test
   public void changedExpiredOrEvictedTokensAreRefused() throws Exception {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "tokenuser", SecurityFixture.VAPP_USER_ROLE_ID);
      String token = securityManager.createLoginToken(org.getOrganizationId(), "tokenuser");

      byte[] bytes = Convert.fromBase64String(token);
      // Flips the lowest bit of the middle byte; for a 48-byte token that is index 24. The token
      // is then re-encoded, so it stays valid Base64 but no longer matches.
      bytes[bytes.length / 2] ^= 1;
      try {
         securityManager.loginWithToken(org.getOrganizationId(), "tokenuser", Convert.toBase64String(bytes), Locale.ENGLISH);
         fail("a changed token logged in");
      } catch (LMLoginException expected) {
      }

      ConfigurationService configuration = (ConfigurationService) TestProgram.start().getBean("configurationService");
      // A lifetime of zero hours makes every existing token expired.
      configuration.setProperty("settings.userLoginTokenLifetimeHours", "0", ConfigurationScope.GLOBAL);
      try {
         // The short sleep makes sure the token is older than the zero lifetime before the renewal
         // is tried.
         Thread.sleep(5);
         securityManager.renewLoginToken(org.getOrganizationId(), "tokenuser", token);
         fail("an expired token was renewed");
      } catch (LoginTokenException expected) {
      } finally {
         // Done in finally, so later tests get the default lifetime back even if the renewal check
         // fails.
         configuration.clearProperty("settings.userLoginTokenLifetimeHours", ConfigurationScope.GLOBAL);
      }

      // a new token key outdates the tokens made with the old one
      securityManager.evictUser(org.getOrganizationId(), user.getMemberId());
      try {
         securityManager.loginWithToken(org.getOrganizationId(), "tokenuser", token, Locale.ENGLISH);
         fail("a token of an evicted user logged in");
      } catch (LMLoginException expected) {
      }
   }
}
