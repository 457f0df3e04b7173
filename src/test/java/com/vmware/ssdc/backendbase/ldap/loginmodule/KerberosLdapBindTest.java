/*
 * Checks end to end that an org LDAP source of Kerberos type works. Once for the class, it starts
 * a throwaway KDC and an in-memory directory that accepts GSSAPI binds, tells the program the
 * realm's KDC and that localhost belongs to that realm, and points the org at the directory with a
 * Kerberos admin principal and password. The one test searches and imports a group, which needs
 * the source's own bind, then logs a member in with a wrong and a right password.
 * GssapiBindHandler keeps one SaslServer per connection across the rounds of a bind, so each
 * exchange must stay on one connection.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.ldap.LdapTestServer;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An LDAP source of Kerberos type. The source binds with GSSAPI
 * after a JAAS Kerberos login (VcloudLdapLoginModule, then Krb5LoginModule), and a user's login
 * checks the user's password the same way against the KDC.
 */
public class KerberosLdapBindTest {

   /**
    * A random eight-character suffix, upper-cased, gives each run its own realm, so the realm rows
    * the program stores and the JVM-wide Kerberos tables do not clash with other test classes or
    * runs.
    */
   private static final String REALM = "BIND" + UUID.randomUUID().toString().substring(0, 8).toUpperCase() + ".KRB.TEST";
   /**
    * The same string is the Kerberos principal whose password is checked at login and the uid of
    * the directory entry added in start; findUser is expected to return it unchanged.
    */
   private static final String FRANK = "frank@" + REALM;

   /**
    * Class-wide state: set up in start, shared by the test, and released in stop.
    */
   private static ISecurityManager securityManager;
   private static SimpleKdcServer kdc;
   private static InMemoryDirectoryServer ldap;
   private static BaseObjectId orgId;

   /**
    * GSSAPI binds for the in-memory directory: the JDK's SASL server with the service keys of
    * ldap/localhost, one SASL exchange per connection.
    */
   static class GssapiBindHandler extends InMemorySASLBindHandler {
      /**
       * Holds only the service principal and its keytab. processSASLBind runs under this Subject,
       * so the JDK's GSSAPI acceptor finds the service keys here without a JAAS login.
       */
      private final Subject service;

      /**
       * The keytab file must hold the principal's keys by the time the first bind arrives; start
       * exports them to the file before it builds the handler.
       */
      GssapiBindHandler(String principal, File keytab) {
         KerberosPrincipal name = new KerberosPrincipal(principal);
         service = new Subject();
         service.getPrincipals().add(name);
         service.getPrivateCredentials().add(KeyTab.getInstance(name, keytab));
      }

      @Override
      public String getSASLMechanismName() {
         return "GSSAPI";
      }

      @Override
      public BindResult processSASLBind(final InMemoryRequestHandler handler, int messageID, DN bindDN,
            final ASN1OctetString credentials, List<Control> controls) {
         try {
            // Each call handles one bind request of a possibly multi-round exchange; between
            // rounds the SaslServer waits in the connection state under "sasl".
            return Subject.doAs(service, new PrivilegedExceptionAction<BindResult>() {
               @Override
               public BindResult run() throws Exception {
                  SaslServer server = (SaslServer) handler.getConnectionState().get("sasl");
                  // The first round on a connection creates the server for service "ldap" on host
                  // "localhost", which has to match the ldap/localhost principal held in the
                  // Subject.
                  if (server == null) {
                     server = Sasl.createSaslServer("GSSAPI", "ldap", "localhost", null, new CallbackHandler() {
                        @Override
                        public void handle(Callback[] callbacks) {
                           // Approves every authorization request from the SASL server, so which
                           // client may bind is decided by the Kerberos exchange alone.
                           for (Callback callback : callbacks) {
                              if (callback instanceof AuthorizeCallback) {
                                 ((AuthorizeCallback) callback).setAuthorized(true);
                              }
                           }
                        }
                     });
                     handler.getConnectionState().put("sasl", server);
                  }
                  // A bind with no credentials is passed on as an empty response. The returned
                  // challenge, which may be null, goes back to the client as the server SASL
                  // credentials.
                  byte[] challenge = server.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
                  ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
                  // Until the exchange is complete the client gets SASL_BIND_IN_PROGRESS and has
                  // to send its next token on this same connection.
                  if (!server.isComplete()) {
                     return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
                           serverCredentials);
                  }
                  // Dropped on completion, so a later bind on the connection starts a new exchange
                  // rather than reusing a finished server.
                  handler.getConnectionState().remove("sasl");
                  // The authenticated DN is a single cn RDN holding the authorization ID, built
                  // directly; no directory entry is looked up for it.
                  handler.setAuthenticatedDN(new DN(new RDN("cn", server.getAuthorizationID())));
                  return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCredentials);
               }
            });
         } catch (Exception e) {
            // Any failure, such as a bad ticket, discards the half-done server so the connection
            // can start over, and is reported as INVALID_CREDENTIALS with the exception text.
            handler.getConnectionState().remove("sasl");
            return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.toString(), null, null, null);
         }
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      kdc = TestKdc.start(REALM);
      // the program's realm settings are all the JDK knows of the KDC and of the LDAP host's realm
      securityManager.createKerbRealmConfig(REALM, TestKdc.kdcAddress(kdc));
      // Maps localhost to the test realm, so the JDK asks this KDC for the ldap/localhost service
      // ticket that the source's bind needs.
      securityManager.createKerbDomainRealmMapping("localhost", REALM);
      kdc.createPrincipal("ldapadmin@" + REALM, "admin-pw");
      kdc.createPrincipal(FRANK, "frank-pw");
      // The service principal gets a random key, not a password; its keys reach the directory only
      // through the exported keytab.
      String service = "ldap/localhost@" + REALM;
      kdc.createPrincipal(service);
      File keytab = new File(kdc.getWorkDir(), "ldap.keytab");
      kdc.exportPrincipal(service, keytab);

      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LdapTestServer.BASE);
      config.addSASLBindHandler(new GssapiBindHandler(service, keytab));
      // Port 0 lets the system pick a free loopback port. The spec is built from the running
      // server only after startListening.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
      ldap = new InMemoryDirectoryServer(config);
      ldap.importFromLDIF(true, new LDIFReader(LdapTestServer.class.getResourceAsStream("/ldap/directory.ldif")));
      // Frank and a group whose only member he is; importing the group in the test is what lets
      // Frank log in.
      ldap.add("dn: cn=Frank Kerb,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Frank Kerb",
            "sn: Kerb", "uid: " + FRANK);
      ldap.add("dn: cn=krbbind,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: krbbind",
            "uniqueMember: cn=Frank Kerb,ou=users,dc=example,dc=com");
      ldap.startListening();

      EntityRef orgRef = LdapTestServer.createOrg("krbbind");
      LdapSpec spec = LdapTestServer.spec(ldap);
      // The host must be "localhost", not the loopback address, because both the service principal
      // and the domain mapping name localhost.
      spec.setHostname("localhost");
      spec.setAuthenticationType(LdapAuthenticationMechanism.KERBEROS);
      // The realm part is given in lower case while the KDC knows it in upper case; the source's
      // bind has to succeed despite that.
      spec.setUserName("ldapadmin@" + REALM.toLowerCase());
      spec.setPassword("admin-pw");
      LdapManager ldapManager = (LdapManager) TestProgram.start().getBean("ldapManager");
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, spec));
      orgId = BaseObjectId.from(orgRef);
   }

   @AfterClass
   public static void stop() throws Exception {
      // Removes the realm from the program and the JVM tables before the KDC and the directory
      // stop.
      securityManager.deleteKerbRealmConfig(REALM);
      if (kdc != null) {
         kdc.stop();
      }
      if (ldap != null) {
         ldap.shutDown(true);
      }
   }

   @Test
   public void kerberosSourceBindsAndChecksUserPasswords() throws Exception {
      // searching needs the source's own GSSAPI bind
      GroupSpec group = securityManager.searchGroups(orgId, "krbbind", false).get(0);
      // The imported group needs a role before a member's login can succeed.
      group.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importGroup(group);

      try {
         // Only LMLoginException counts as a refusal; any other exception, or a login that
         // succeeds, fails the test.
         securityManager.login(orgId, FRANK, "wrong", "127.0.0.1", null, Locale.US);
         fail("a wrong Kerberos password logged in");
      } catch (LMLoginException expected) {
      }
      assertNotNull(securityManager.login(orgId, FRANK, "frank-pw", "127.0.0.1", null, Locale.US));
      // The successful login must have left a user whose name is the full principal.
      assertEquals(FRANK, securityManager.findUser(orgId, FRANK).getUsername());
   }
}
