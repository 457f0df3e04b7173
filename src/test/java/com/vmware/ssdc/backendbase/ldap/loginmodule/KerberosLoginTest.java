/*
 * Tests Kerberos single sign-on for an org. A class-wide KDC issues tickets, the in-memory
 * directory holds two of the three Kerberos users, and the org's LDAP setting has SSPI enabled
 * with the HTTP/localhost service principal and its keytab. token() logs a client in to the KDC
 * and builds a first SPNEGO token for that service. The program's token login must accept that
 * token once and import the user on first use. A second part wraps SspiUtility in a small Jetty
 * servlet to check, over raw HTTP, the Negotiate challenge and the reading of the Authorization
 * header.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.ldap.LdapTestServer;
import com.vmware.ssdc.backendbase.ldap.SspiUtility;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Logging in with a SPNEGO token, accepted with the org's keytab and
 * service principal; and SspiUtility's HTTP helpers.
 */
public class KerberosLoginTest {

   /**
    * A random upper-case realm per run keeps the JVM-wide Kerberos tables and stored realm rows
    * apart from other classes and runs.
    */
   private static final String REALM = "LOGIN" + UUID.randomUUID().toString().substring(0, 8).toUpperCase() + ".KRB.TEST";
   /**
    * The one service name used everywhere: the keytab's principal, the target of every token, and
    * the SPN given to SspiUtility.
    */
   private static final String SPN = "HTTP/localhost@" + REALM;
   private static final String CARL = "carl@" + REALM;

   private static ISecurityManager securityManager;
   private static InMemoryDirectoryServer ldap;
   private static SimpleKdcServer kdc;
   /**
    * Raw keytab bytes, both stored in the org's setting and given to SspiUtility as a fresh stream
    * on each request.
    */
   private static byte[] keytab;
   private static BaseObjectId orgId;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      kdc = TestKdc.start(REALM);
      securityManager.createKerbRealmConfig(REALM, TestKdc.kdcAddress(kdc));
      // Three users cover the cases: carl is in the directory and in group krb, erin is in the
      // directory but in no group, and dave exists only in the KDC.
      kdc.createPrincipal(CARL, "carl-pw");
      kdc.createPrincipal("dave@" + REALM, "dave-pw");
      kdc.createPrincipal("erin@" + REALM, "erin-pw");
      // Creates the service principal and returns its keytab contents for the org setting.
      keytab = TestKdc.keytab(kdc, SPN);

      ldap = LdapTestServer.start();
      ldap.add("dn: cn=Carl Kerb,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Carl Kerb",
            "sn: Kerb", "uid: " + CARL);
      ldap.add("dn: cn=Erin Kerb,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Erin Kerb",
            "sn: Kerb", "uid: erin@" + REALM);
      ldap.add("dn: cn=krb,ou=groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: krb",
            "uniqueMember: cn=Carl Kerb,ou=users,dc=example,dc=com");
      EntityRef orgRef = LdapTestServer.createOrg("krb");
      LdapSpec spec = LdapTestServer.spec(ldap);
      // With SSPI on, the org accepts token logins with this service principal and keytab.
      spec.setSspiEnabled(true);
      spec.setSspiSpn(SPN);
      spec.setSspiKeytab(keytab);
      LdapManager ldapManager = (LdapManager) TestProgram.start().getBean("ldapManager");
      ldapManager.updateOrgLdapSetting(orgRef, LdapTestServer.setting(OrgLdapMode.CUSTOM, spec));
      orgId = BaseObjectId.from(orgRef);
      // get(0) takes the first match of the search for "krb". Importing that group once for the
      // class is what makes carl importable on his first token login.
      GroupSpec group = securityManager.searchGroups(orgId, "krb", false).get(0);
      group.setRoleEntityRef(LdapTestServer.VAPP_USER_ROLE);
      securityManager.importGroup(group);
   }

   @AfterClass
   public static void stop() throws Exception {
      securityManager.deleteKerbRealmConfig(REALM);
      if (kdc != null) {
         kdc.stop();
      }
      if (ldap != null) {
         ldap.shutDown(true);
      }
   }

   /** A fresh SPNEGO token of the client for the service. */
   private static byte[] token(String principal, String password) throws Exception {
      // A JAAS login to the KDC; the returned Subject holds the client's ticket-granting ticket.
      Subject client = TestKdc.login(principal, password);
      // Runs as the client Subject so the JDK takes the ticket from its credentials and fetches a
      // service ticket from the KDC.
      return Subject.doAs(client, new PrivilegedExceptionAction<byte[]>() {
         @Override
         public byte[] run() throws GSSException {
            GSSManager manager = GSSManager.getInstance();
            // The full name with realm aims the ticket at exactly HTTP/localhost@REALM; the OID
            // selects SPNEGO as the mechanism.
            GSSContext context = manager.createContext(manager.createName(SPN, GSSName.NT_USER_NAME),
                  new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Only the first token is made and no reply is read, so a login must complete on this
            // one token. Each call builds a new context, so two tokens are never replays of each
            // other.
            return context.initSecContext(new byte[0], 0, 0);
         }
      });
   }

   /**
    * fail throws AssertionError, which is not an LMLoginException, so a login that succeeds
    * escapes the catch and fails the test.
    */
   private static void refused(byte[] token) {
      try {
         securityManager.login(orgId, token, "127.0.0.1", null, Locale.US);
         fail("a Kerberos login was taken");
      } catch (LMLoginException expected) {
      }
   }

   @Test
   public void loginWithTokenImportsTheUserAndLogsInAgain() throws Exception {
      byte[] first = token(CARL, "carl-pw");
      // The first token login for carl takes the import path, after which findUser must know him
      // under his full principal.
      assertNotNull(securityManager.login(orgId, first, "127.0.0.1", null, Locale.US));
      assertEquals(CARL, securityManager.findUser(orgId, CARL).getUsername());
      // now a member: the second path
      assertNotNull(securityManager.login(orgId, token(CARL, "carl-pw"), "127.0.0.1", null, Locale.US));
   }

   @Test
   public void tokensThatDoNotNameAnImportableUserAreRefused() throws Exception {
      byte[] token = token(CARL, "carl-pw");
      // The first use of the token is accepted; only the second use matters here.
      securityManager.login(orgId, token, "127.0.0.1", null, Locale.US);
      // the same token again is a replay
      refused(token);
      // Bytes that do not form any token must be refused as well.
      refused("not a token".getBytes("UTF-8"));
      // a Kerberos user the directory does not know, and one of no imported group
      refused(token("dave@" + REALM, "dave-pw"));
      refused(token("erin@" + REALM, "erin-pw"));
   }

   /**
    * Sends a raw HTTP/1.0 request so the exact status line and header text can be checked. With
    * HTTP/1.0 the server closes the connection after responding, which ends the read loop.
    */
   private static String get(int port, String authorization) throws IOException {
      Socket socket = new Socket();
      try {
         // The timeouts, 5 seconds to connect and 10 seconds per read, make a hung server fail the
         // test instead of blocking it.
         socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
         socket.setSoTimeout(10000);
         OutputStream out = socket.getOutputStream();
         // The Authorization header is sent only when one is given; null sends a request with no
         // credentials.
         out.write(("GET / HTTP/1.0\r\n" + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
               + "\r\n").getBytes("UTF-8"));
         out.flush();
         InputStream in = socket.getInputStream();
         ByteArrayOutputStream response = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         // Reads until end of stream, where read returns -1.
         for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            response.write(buffer, 0, n);
         }
         return response.toString("UTF-8");
      } finally {
         socket.close();
      }
   }

   @Test
   public void httpHelpersAnswerNegotiateAndReadTheToken() throws Exception {
      // Port 0 lets the system pick a free port; the actual port is read from the connector once
      // the server has started.
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      ServletContextHandler handler = new ServletContextHandler();
      handler.addServlet(new ServletHolder(new HttpServlet() {
         @Override
         protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Returns null for a request without a usable Negotiate token, as for no header or a
            // Basic one, and the servlet then answers with the challenge.
            String name = SspiUtility.getUsernameFromSspi(request, SPN, new ByteArrayInputStream(keytab));
            if (name == null) {
               SspiUtility.writeSspiNegotiateResponse(response);
            } else {
               response.getWriter().print("user=" + name);
            }
         }
      }), "/");
      server.setHandler(handler);
      server.start();
      try {
         int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
         String challenge = get(port, null);
         assertTrue(challenge, challenge.startsWith("HTTP/1.1 401"));
         // The header must be exactly "Negotiate" with nothing after it.
         assertTrue(challenge, challenge.contains("WWW-Authenticate: Negotiate\r\n"));
         // A Basic header is not accepted and gets the challenge again.
         assertTrue(get(port, "Basic YWxpY2U6cHc=").startsWith("HTTP/1.1 401"));
         // The scheme is sent in lower case to show it is matched without regard to case; the
         // token itself is Base64 text.
         String answer = get(port, "negotiate " + Base64.encodeBase64String(token(CARL, "carl-pw")));
         assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("user=" + CARL));
      } finally {
         // Stopped in finally, so a failed assertion does not leave the server listening.
         server.stop();
      }
   }
}
