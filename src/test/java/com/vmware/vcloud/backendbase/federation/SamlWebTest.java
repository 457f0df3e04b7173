/*
 * Tests SAML federation end to end over HTTP against the program's web server, on the port given
 * by the http.port system property. samlOrg sets up an org whose SAML provider is a
 * TestIdentityProvider and imports one SAML group with a role. Each test then builds that
 * provider's Responses and posts them to the org's endpoints under /cloud/org/<name>/saml. The get
 * and post helpers send the request at once and never follow redirects, so tests read the status
 * and Location of the server's own reply. Sessions travel in the x-session-authorization header.
 */
package com.vmware.vcloud.backendbase.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.rsa.names._2010._04.std_prof.saml2.AttributeNames;
import com.vmware.ssdc.backendbase.dao.SamlMessageStorageDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.SamlMessageStorageModel;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * SAML federation through the program's web server: the SP metadata of an org, Web SSO login
 * (AuthnRequest out, signed Response in), holder-of-key login and local logout. The test plays
 * the identity provider.
 */
public class SamlWebTest {

   /**
    * The role given to every imported SAML group of a non-system org; only its id is used here.
    */
   private static final BaseObjectId VAPP_USER_ROLE_ID = BaseObjectId.from("bb55eb81-d4e9-30dc-a612-54fafff57325");
   private static final String SESSION_HEADER = "x-session-authorization";

   private static ApplicationContext context;
   private static ISecurityManager securityManager;
   private static String base;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      securityManager = (ISecurityManager) context.getBean("securityManager");
      // All requests go to the loopback address. A missing http.port property would put "null"
      // into the URL.
      base = "http://127.0.0.1:" + System.getProperty("http.port");
   }

   /** An org whose SAML provider is the given IdP, with one SAML group that has a role. */
   private static String samlOrg(TestIdentityProvider idp, String group) throws Exception {
      // Federation is enabled with the test provider's metadata. The group is imported with
      // provider type SAML, so users asserted in it get the role. The org's name is returned
      // because all URLs use it.
      BaseObjectId orgId = IdentityProviderServiceTest.createOrg(securityManager, "saml-");
      IdentityProviderServiceTest.updateFederation(securityManager, orgId, true, idp.metadata());
      GroupSpec spec = new GroupSpec(null, group, "");
      spec.setProviderType(IdentityProviderType.SAML);
      spec.setOrgEntityRef(new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", ""));
      spec.setRoleEntityRef(securityManager.getRoleSpec(VAPP_USER_ROLE_ID).getSelf());
      securityManager.setSystemSecurityContext();
      try {
         securityManager.importGroup(spec);
      } finally {
         securityManager.clearSecurityContext();
      }
      return new HibernateOrganizationDao().get(orgId).getName();
   }

   @Test
   public void spMetadataOfAnOrg() throws Exception {
      TestIdentityProvider idp = new TestIdentityProvider();
      String org = samlOrg(idp, "g");
      BaseObjectId orgId = new HibernateOrganizationDao().findByName(org).getOrgId();
      // Metadata is served without a session header.
      HttpURLConnection connection = get(base + "/cloud/org/" + org + "/saml/metadata", null);
      assertEquals(200, connection.getResponseCode());
      String metadata = read(connection.getInputStream());
      String orgUrl = base + "/cloud/org/" + org;
      // The SP's entity id is the metadata URL itself, and the assertion consumer service is at
      // /saml/SSO under the org's URL.
      assertTrue(metadata, metadata.contains("entityID=\"" + orgUrl + "/saml/metadata\""));
      assertTrue(metadata, metadata.contains("Location=\"" + orgUrl + "/saml/SSO\""));
      IdentityProviderService providerService = (IdentityProviderService) context.getBean("identityProviderServiceBean");
      String certificate = Base64.encodeBase64String(
            FederationUtil.getCertificate(providerService.getFederationSettings(orgId).getKeyStore()).getEncoded());
      // All whitespace is removed before searching, because the metadata may wrap the base64
      // certificate across lines.
      assertTrue(metadata.replaceAll("\\s", "").contains(certificate));

      // An org name that does not exist gives 404.
      assertEquals(404, get(base + "/cloud/org/no-such-org-" + UUID.randomUUID() + "/saml/metadata", null).getResponseCode());
   }

   @Test
   public void webSsoLoginAndLocalLogout() throws Exception {
      TestIdentityProvider idp = new TestIdentityProvider();
      String group = "g-" + UUID.randomUUID();
      String org = samlOrg(idp, group);
      String orgUrl = base + "/cloud/org/" + org;
      String spEntityId = orgUrl + "/saml/metadata";
      // Responses in this test are addressed to this metadata URL as the SP's entity id.
      assertEquals(200, get(spEntityId, null).getResponseCode());

      // the entry point sends the AuthnRequest to the org's IdP and keeps it in the database
      HttpURLConnection login = get(orgUrl + "/saml/login", null);
      // The reply is a redirect to the provider's sso endpoint that carries the AuthnRequest in
      // the SAMLRequest query parameter, which authnRequestId decodes.
      assertEquals(302, login.getResponseCode());
      String location = login.getHeaderField("Location");
      assertTrue(location, location.startsWith(idp.entityId + "/sso?SAMLRequest="));
      String requestId = authnRequestId(location);
      SamlMessageStorageDao storage = (SamlMessageStorageDao) context.getBean("samlMessageStorageDao");
      // the request is stored right after the redirect is sent
      SamlMessageStorageModel stored = null;
      // Tries up to 50 times, 100 ms apart, which is about 5 seconds. The conversation is
      // restarted each time so that a commit from the server's thread becomes visible. After a hit
      // the sleep is 0.
      for (int i = 0; i < 50 && stored == null; i++) {
         ConversationFactory.getConversation().restart();
         stored = storage.get(requestId);
         Thread.sleep(stored == null ? 100 : 0);
      }
      assertTrue(stored.getSamlMessage(), stored.getSamlMessage().contains(requestId));

      // the signed Response logs the user in, provisioned through the asserted group
      String user = "u-" + UUID.randomUUID();
      String acs = orgUrl + "/saml/SSO";
      // The Response answers the stored request id and asserts a new user in the org's group under
      // the attribute "Groups". The last argument, null here, is the holder certificate passed in
      // holderOfKeyLogin.
      String response = idp.response(acs, spEntityId, requestId, user, "Groups", Collections.singletonList(group), null);
      HttpURLConnection sso = post(acs, response);
      // The error stream is used as the failure message. read() turns a missing stream into an
      // empty string.
      assertEquals(read(sso.getErrorStream()), 302, sso.getResponseCode());
      // A successful login redirects to /cloud/ and returns the new session id in the session
      // header.
      assertEquals(base + "/cloud/", sso.getHeaderField("Location"));
      String sessionId = sso.getHeaderField(SESSION_HEADER);
      SessionManager sessionManager = (SessionManager) context.getBean("sessionManager");
      assertNotNull(sessionManager.getSession(sessionId));
      BaseObjectId orgId = new HibernateOrganizationDao().findByName(org).getOrgId();
      assertNotNull(securityManager.findOrgUser(orgId, user));

      // the same Response posted again is refused, its request is used up
      HttpURLConnection replay = post(acs, response);
      // The stored request is gone after the first login, so the identical Response gets 401 and
      // no session.
      assertEquals(401, replay.getResponseCode());
      assertNull(replay.getHeaderField(SESSION_HEADER));
      ConversationFactory.getConversation().restart();
      assertNull(storage.get(requestId));

      // local logout ends the session
      HttpURLConnection logout = get(base + "/cloud/logout", sessionId);
      assertEquals(302, logout.getResponseCode());
      assertEquals(base + "/cloud/", logout.getHeaderField("Location"));
      assertNull(sessionManager.getSession(sessionId));
   }

   @Test
   public void responsesForUnknownOrDisabledOrgsAreRefused() throws Exception {
      TestIdentityProvider idp = new TestIdentityProvider();
      String group = "g-" + UUID.randomUUID();
      String org = samlOrg(idp, group);
      String orgUrl = base + "/cloud/org/" + org;
      String spEntityId = orgUrl + "/saml/metadata";
      String acs = orgUrl + "/saml/SSO";
      assertEquals(200, get(spEntityId, null).getResponseCode());
      // No request id is passed, so this Response answers no AuthnRequest sent by the server.
      String response = idp.response(acs, spEntityId, null, "u-" + UUID.randomUUID(), "Groups", Collections.singletonList(group), null);

      HttpURLConnection unknown = post(base + "/cloud/org/no-such-org-" + UUID.randomUUID() + "/saml/SSO", response);
      // A Response posted under an unknown org name gets 404, even though its content is valid.
      assertEquals(404, unknown.getResponseCode());

      BaseObjectId orgId = new HibernateOrganizationDao().findByName(org).getOrgId();
      IdentityProviderServiceTest.updateFederation(securityManager, orgId, false, null);
      HttpURLConnection disabled = post(acs, response);
      // With federation disabled, the org refuses the Response with 401 and opens no session.
      assertEquals(401, disabled.getResponseCode());
      assertNull(disabled.getHeaderField(SESSION_HEADER));

      // enabled again, the same Response logs in
      IdentityProviderServiceTest.updateFederation(securityManager, orgId, true, idp.metadata());
      // The earlier refusals did not use this Response up, so after re-enabling it logs in.
      HttpURLConnection enabled = post(acs, response);
      assertEquals(302, enabled.getResponseCode());
      assertNotNull(enabled.getHeaderField(SESSION_HEADER));
   }

   @Test
   public void holderOfKeyLogin() throws Exception {
      TestIdentityProvider idp = new TestIdentityProvider();
      // The second provider is used only for its key pair and certificate, which stand for the
      // holder. The first provider issues and signs the Responses.
      TestIdentityProvider holderKeys = new TestIdentityProvider();
      java.security.cert.X509Certificate holder = holderKeys.certificate;
      String user = "hok-" + UUID.randomUUID();

      // for an org other than the system org the holder's signature must come with the request
      String group = "g-" + UUID.randomUUID();
      String org = samlOrg(idp, group);
      String orgUrl = base + "/cloud/org/" + org;
      assertEquals(200, get(orgUrl + "/saml/metadata", null).getResponseCode());
      String response = idp.response(orgUrl + "/saml/HoKSSO", orgUrl + "/saml/metadata", null, user, "Groups", Collections.singletonList(group), holder);
      // Without the signature headers, the holder-of-key endpoint refuses the assertion with 401.
      HttpURLConnection unsigned = post(orgUrl + "/saml/HoKSSO", response);
      assertEquals(401, unsigned.getResponseCode());
      // The signature is made with the provider's key instead of the holder's, so it does not
      // match the holder certificate in the assertion and gets 401.
      HttpURLConnection wrong = post(orgUrl + "/saml/HoKSSO", response, "hok.signature", sign(idp.key, response),
            "hok.signature.alg", "SHA256withRSA", "saml.original.token", response);
      assertEquals(401, wrong.getResponseCode());
      // The holder's signature over the exact token, sent with its algorithm and the token itself,
      // is accepted.
      HttpURLConnection signed = post(orgUrl + "/saml/HoKSSO", response, "hok.signature", sign(holderKeys.key, response),
            "hok.signature.alg", "SHA256withRSA", "saml.original.token", response);
      assertEquals(read(signed.getErrorStream()), 302, signed.getResponseCode());
      assertNotNull(((SessionManager) context.getBean("sessionManager")).getSession(signed.getHeaderField(SESSION_HEADER)));

      // the system org takes the holder-of-key certificate of the assertion as it is
      IdentityProviderService providerService = (IdentityProviderService) context.getBean("identityProviderServiceBean");
      // The system org's SAML state is saved first, because this test changes it, and the finally
      // block restores it for the rest of the program.
      IdentityProvider previous = providerService.getIdentityProvider(Constants.SYS_ORG_ID, IdentityProviderType.SAML);
      SamlIdentityProviderSettings previousSettings = providerService.getSamlIdentityProviderSettings(Constants.SYS_ORG_ID);
      SamlIdentityProviderSettings settings = new SamlIdentityProviderSettings();
      settings.setMetadata(idp.metadata());
      providerService.updateSamlIdentityProvider(Constants.SYS_ORG_ID, settings);
      providerService.setSamlIdentityProviderEnabled(Constants.SYS_ORG_ID, true);
      try {
         String sysGroup = "g-" + UUID.randomUUID();
         GroupSpec spec = new GroupSpec(null, sysGroup, "");
         spec.setProviderType(IdentityProviderType.SAML);
         spec.setOrgEntityRef(new EntityRef(Constants.SYS_ORG_ID.toString(), "com.vmware.vcloud.entity.org", ""));
         spec.setRoleEntityRef(securityManager.getRoleSpec(Constants.ADMIN_ROLE_ID).getSelf());
         securityManager.setSystemSecurityContext();
         try {
            securityManager.importGroup(spec);
         } finally {
            securityManager.clearSecurityContext();
         }
         String sysUrl = base + "/cloud/org/" + Constants.SYSTEM_ORG_NAME;
         assertEquals(200, get(sysUrl + "/saml/metadata", null).getResponseCode());
         // The group is asserted under the AttributeNames group-identity name instead of "Groups",
         // and no signature headers are sent.
         HttpURLConnection hok = post(sysUrl + "/saml/HoKSSO", idp.response(sysUrl + "/saml/HoKSSO", sysUrl + "/saml/metadata", null, user,
               AttributeNames.HTTP_RSA_COM_SCHEMAS_ATTR_NAMES_2009_01_GROUP_IDENTITY.value(), Collections.singletonList(sysGroup), holder));
         assertEquals(read(hok.getErrorStream()), 302, hok.getResponseCode());
         assertNotNull(hok.getHeaderField(SESSION_HEADER));
         assertNotNull(securityManager.findOrgUser(Constants.SYS_ORG_ID, user));
      } finally {
         // Earlier settings are restored only if there were any. The enabled flag goes back to its
         // earlier value, or to false if there was no provider.
         if (previousSettings != null) {
            providerService.updateSamlIdentityProvider(Constants.SYS_ORG_ID, previousSettings);
         }
         providerService.setSamlIdentityProviderEnabled(Constants.SYS_ORG_ID, previous != null && previous.isEnabled());
      }
   }

   /**
    * Takes the SAMLRequest parameter from the Location, URL-decodes it, base64-decodes it and
    * raw-inflates it (nowrap, no zlib header) into a 65536-byte buffer in one call. The pattern's
    * leading space matches only an attribute named exactly ID, whose value is returned.
    */
   private static String authnRequestId(String location) throws Exception {
      String encoded = URLDecoder.decode(location.replaceAll(".*SAMLRequest=([^&]*).*", "$1"), "UTF-8");
      Inflater inflater = new Inflater(true);
      inflater.setInput(Base64.decodeBase64(encoded));
      byte[] buffer = new byte[65536];
      String xml = new String(buffer, 0, inflater.inflate(buffer), "UTF-8");
      Matcher matcher = Pattern.compile(" ID=\"([^\"]+)\"").matcher(xml);
      assertTrue(xml, matcher.find());
      return matcher.group(1);
   }

   /**
    * getResponseCode sends the request and waits for the reply before returning. With redirects
    * off, a 302 is returned as it is.
    */
   static HttpURLConnection get(String url, String sessionId) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(false);
      if (sessionId != null) {
         connection.setRequestProperty(SESSION_HEADER, sessionId);
      }
      connection.getResponseCode();
      return connection;
   }

   /** Posts the Response, with the given headers (name, value, name, value ...). */
   static HttpURLConnection post(String url, String samlResponse, String... headers) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Headers come in name and value pairs. An odd count makes headers[i + 1] throw.
      for (int i = 0; i < headers.length; i += 2) {
         connection.setRequestProperty(headers[i], headers[i + 1]);
      }
      OutputStream out = connection.getOutputStream();
      // The body is a single form field, SAMLResponse, with the Response URL-encoded as UTF-8.
      out.write(("SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")).getBytes("UTF-8"));
      out.close();
      connection.getResponseCode();
      return connection;
   }

   /** The holder's signature of the token, base64 encoded. */
   private static String sign(PrivateKey key, String token) throws Exception {
      // This algorithm matches the "SHA256withRSA" value that the tests send in hok.signature.alg
      // along with the signature.
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(key);
      signature.update(token.getBytes("UTF-8"));
      return Base64.encodeBase64String(signature.sign());
   }

   /**
    * Returns an empty string for a null stream, which is what getErrorStream gives on a reply
    * without an error body. Otherwise it reads to the end, closes the stream and decodes the bytes
    * as UTF-8.
    */
   static String read(InputStream in) throws Exception {
      if (in == null) {
         return "";
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
         bytes.write(buffer, 0, n);
      }
      in.close();
      return bytes.toString("UTF-8");
   }
}
