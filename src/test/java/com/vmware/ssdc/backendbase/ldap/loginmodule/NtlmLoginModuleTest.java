/*
 * Runs NtlmLoginModule under JAAS against a samba process that is started once for the class and
 * stopped afterwards. context builds a LoginContext whose configuration names only that module, as
 * REQUIRED, with a default domain option. Its callback handler answers name, password and text
 * prompts from fixed values. Tests log in and read the single NtlmPasswordAuthentication principal
 * on the subject. The last test goes through VCloudLoginConfiguration with a provider principal
 * and a password credential instead.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.ldap.VCloudLoginConfiguration;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;

/**
 * NtlmLoginModule, run by JAAS on its own, logs a user on to a
 * domain controller (samba) through jcifs.
 */
public class NtlmLoginModuleTest {

   private static Process samba;

   @BeforeClass
   public static void start() throws Exception {
      samba = SambaTestServer.start();
   }

   @AfterClass
   public static void stop() throws Exception {
      // samba stays null if start threw before assigning it, so stop is skipped then.
      if (samba != null) {
         SambaTestServer.stop(samba);
      }
   }

   private static LoginContext context(final String name, final String password) throws Exception {
      final Map<String, Object> options = new HashMap<String, Object>();
      options.put("defaultDomain", SambaTestServer.DOMAIN);
      // The configuration ignores the app name and always returns the one NTLM entry with the
      // defaultDomain option.
      Configuration configuration = new Configuration() {
         @Override
         public AppConfigurationEntry[] getAppConfigurationEntry(String app) {
            return new AppConfigurationEntry[] {new AppConfigurationEntry(NtlmLoginModule.class.getName(),
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
         }
      };
      CallbackHandler handler = new CallbackHandler() {
         @Override
         public void handle(Callback[] callbacks) {
            for (Callback callback : callbacks) {
               // Name and password come from the arguments and any text prompt gets the loopback
               // address. Other callback types are skipped rather than refused.
               if (callback instanceof NameCallback) {
                  ((NameCallback) callback).setName(name);
               } else if (callback instanceof PasswordCallback) {
                  ((PasswordCallback) callback).setPassword(password.toCharArray());
               } else if (callback instanceof TextInputCallback) {
                  ((TextInputCallback) callback).setText("127.0.0.1");
               }
            }
         }
      };
      return new LoginContext("ntlm", new Subject(), handler, configuration);
   }

   private static NtlmPasswordAuthentication principal(LoginContext context) {
      // Exactly one NTLM principal must be present after login; otherwise the assertion fails
      // before next() is called.
      Set<NtlmPasswordAuthentication> principals = context.getSubject().getPrincipals(NtlmPasswordAuthentication.class);
      assertEquals(1, principals.size());
      return principals.iterator().next();
   }

   @Test
   public void logsOnToTheDomainController() throws Exception {
      // A DOMAIN\USER name gives a principal whose username has no domain part.
      LoginContext context = context(SambaTestServer.DOMAIN + "\\" + SambaTestServer.USER, SambaTestServer.PASSWORD);
      context.login();
      assertEquals(SambaTestServer.USER, principal(context).getUsername());
      context.logout();
      // Logout removes every principal from the subject.
      assertTrue(context.getSubject().getPrincipals().isEmpty());
   }

   @Test
   public void domainComesFromTheNameOrTheDefaultAndBadPasswordsFail() throws Exception {
      LoginContext plain = context(SambaTestServer.USER, SambaTestServer.PASSWORD);
      plain.login();
      // A bare name takes the domain from the defaultDomain option.
      assertEquals(SambaTestServer.DOMAIN, principal(plain).getDomain());

      LoginContext slash = context("OTHERDOM/" + SambaTestServer.USER, SambaTestServer.PASSWORD);
      // A forward slash also splits off the domain, so OTHERDOM replaces the default.
      slash.login();
      assertEquals("OTHERDOM", principal(slash).getDomain());

      try {
         context(SambaTestServer.USER, "wrong").login();
         fail("a wrong password logged on");
      } catch (FailedLoginException expected) {
      }
   }

   @Test
   public void anNtlmLdapProviderLogsOnToItsHost() throws Exception {
      // The return value is unused; the call only makes sure the program is running before its
      // login configuration is used.
      TestProgram.start();
      LdapSpec provider = new LdapSpec();
      provider.setHostname("127.0.0.1");
      provider.setAuthenticationType(LdapAuthenticationMechanism.NTLM);
      String name = SambaTestServer.DOMAIN + "\\" + SambaTestServer.USER;
      // the subject and configuration of the provider's own login
      Subject subject = new Subject();
      subject.getPrincipals().add(new VcloudLdapLoginModulePrincipal(name, provider));
      subject.getPrivateCredentials().add(new PasswordCredential(name, SambaTestServer.PASSWORD.toCharArray()));
      LoginContext context = new LoginContext("vcloud", subject, null, new VCloudLoginConfiguration());
      context.login();
      assertEquals(SambaTestServer.USER, principal(context).getUsername());
   }
}
