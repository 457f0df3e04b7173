/*
 * Handles session security for callers: logging in, checking a session token on each request,
 * logging out, describing the current security context, switching the current organization, and
 * reporting the cell's TLS certificate thumbprint. Each method hands its work to the security
 * manager and session manager that AbstractService provides; these hold the per-thread security
 * context that the methods read and replace. A successful loginUser or validateAuthenticationToken
 * sets up a context for the session, and logout invalidates the session and resets the context to
 * anonymous. The thumbprint is read from the product keystore once and then kept in a volatile
 * field shared by all callers.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserPreferenceSettings;
import com.vmware.vcloud.api.presentation.entity.security.SecurityContextSpec;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.SecurityService;
import com.vmware.vcloud.backendbase.annotation.security.Secure;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.http.ProductKeyStore;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

public class SecurityServiceImpl extends AbstractService implements SecurityService {

   final private static Logger logger =
         LoggerHelper.getLogger(SecurityServiceImpl.class.getName());

   /**
    * Filled lazily by getCellSslThumbprint; null means it is not yet computed or the last attempt
    * failed, so the next call tries again. volatile makes a value written by one thread visible to
    * the others, though two threads arriving together may both read the keystore.
    */
   private volatile String _cellSslThumbprint;

   @Override
   protected Logger getClassLogger() {
      return logger;
   }

   @Autowired
   public ConfigurationService configurationService;

   @Secure(level = Secure.AccessLevel.AUTHENTICATED)
   public void clearSecurityContext() {
      getSecurityManager().clearSecurityContext();
   }

   @Secure(level = Secure.AccessLevel.AUTHENTICATED)
   public SecurityContextSpec getSecurityContextSpec() {

      SecurityContext securityContext = getSecurityManager().getSecurityContext();
      // The user record is used only to set the SLO flag below.
      User user = getSecurityManager().findUserById(securityContext.getUserId());

      SecurityContextSpec securityContextSpec = new SecurityContextSpec();

      securityContextSpec.setOrganizationName(securityContext.getOrganizationName());
      securityContextSpec.setUserName(securityContext.getUserName());
      securityContextSpec.setUserFullName(securityContext.getUserFullName());
      securityContextSpec.setUserId(securityContext.getUserId().toString());
      securityContextSpec.setOrgId(securityContext.getOrganizationId().toString());
      // This first sets the org full name to the plain org name, and the display name replaces it
      // below; if that lookup throws, the warning is logged and the plain name stays.
      securityContextSpec.setOrgFullName(securityContext.getOrganizationName());
      // True only when the user's identity provider type is SAML; any other type, including null,
      // gives false.
      securityContextSpec.setUseSLO(IdentityProviderType.SAML.equals(user.getProviderType()));

      try
      {
         IOrganization org =
               getSecurityManager().findOrganization(securityContext.getOrganizationId());
         securityContextSpec.setOrgFullName(org.getDisplayName());
      }
      catch (Exception e)
      {
         logger.warn(e, e.toString());
      }

      // Login organization entity

      EntityRef loginOrg = new EntityRef();
      loginOrg.setId(securityContext.getLoginOrgId().toString());
      loginOrg.setType("com.vmware.vcloud.entity.org");
      securityContextSpec.setLoginOrg(loginOrg);

      // Login user entity

      EntityRef loginUserRef = new EntityRef();
      loginUserRef.setId(securityContext.getLoginMemberId().toString());
      loginUserRef.setType("com.vmware.vcloud.entity.user");
      securityContextSpec.setLoginUserRef(loginUserRef);

      // Operations

      List<String> operationNames = new LinkedList<String>();
      // Only the operation names are copied, in the order the context returns them.
      for (Operation operation : securityContext.getOperations())
      {
         operationNames.add(operation.getName());
      }
      securityContextSpec.setOperations(operationNames);

      // Roles
      securityContextSpec.setRoles(securityContext.getRoles());

      // User preferences
      BaseObjectId loginUserId = securityContext.getLoginUserId();
      BaseObjectId loginOrgId = securityContext.getLoginOrgId();

      // Preferences are looked up by the login user and the login org, not by the current user and
      // org ids copied above.
      UserPreferenceSettings userPreferences =
            getSecurityManager().getUserPreferenceSettings(loginUserId, loginOrgId);
      securityContextSpec.setUserPreferences(userPreferences);

      return securityContextSpec;
   }

   @Secure(Operation.SYS_ADMIN_ONLY)
   public void switchOrganizationCurrentContext(String organizationId)
   {
      // The string id is parsed with BaseObjectId.from before the manager switches the current
      // organization.
      getSecurityManager().switchOrganizationCurrentContext(BaseObjectId.from(organizationId));
   }

   @Secure(level = Secure.AccessLevel.AUTHENTICATED)
   public void updateSessionAccess() {
   }

   @Secure(level = Secure.AccessLevel.AUTHENTICATED)
   public String getCellSslThumbprint() {
      if (_cellSslThumbprint == null) {

         final String vcloudHomeDirectory = System.getProperty("VCLOUD_HOME");
         // The path is built from the VCLOUD_HOME system property; for example,
         // VCLOUD_HOME=/opt/vcloud on Unix gives /opt/vcloud/etc/ followed by the keystore file
         // name.
         String keyStorePath = vcloudHomeDirectory + File.separator + "etc" + File.separator
               + ProductKeyStore.JETTY.getKeyStoreFileName();
         String keyStorePassword = configurationService.
               getDecryptedString(ProductKeyStore.JETTY.getKeyStorePasswordPropertyName());
         try(FileInputStream keystoreStream = new FileInputStream(keyStorePath)) {
            // The keystore is opened as JCEKS and unlocked with the password decrypted from the
            // configuration property.
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(keystoreStream, keyStorePassword.toCharArray());

            Certificate certificate = keyStore.getCertificate(ProductKeyStore.JETTY.getKeyAlias());
            // Only an X509 certificate can be thumbprinted; any other type is logged, and the
            // field stays null.
            if (certificate instanceof X509Certificate) {
               _cellSslThumbprint = X509Util.calculateThumbprintString((X509Certificate) certificate);
            } else {
               logger.error("Unexpected certificate type. Expected X509 but was {0}", certificate.getClass());
            }

         } catch (Exception ex) {
            // Any failure, such as a missing file or a wrong password, is only logged, so the
            // field stays null and the check below reports it.
            logger.error(ex, "Failed to get cell thumbprint from keystore.");
         }
      }

      // Callers never receive null: a failed lookup becomes InternalServerErrorException, and the
      // next call tries again.
      if (_cellSslThumbprint == null) {
         throw new InternalServerErrorException(MessageId.CANNOT_RETRIEVE_CELL_THUMBPRINT);
      }

      return _cellSslThumbprint;
   }

   @Secure(level = Secure.AccessLevel.ANONYMOUS)
   public String loginUser(String username, String password, String organization,
         String clientIpAddress, String proxyAddress, Locale locale) {
      String sessionId = null;
      try {
         
         // Login user
         getSecurityManager().setAnonymousContext();
         // The context was reset to anonymous just before this call. A null session means no login
         // took place, and sessionId stays null.
         UserSession userSession = getSecurityManager().login(username, password, organization,
               clientIpAddress, proxyAddress, locale);
         
         // Initialize security context
         if (userSession != null) {
            // The new session's security context is set up before its id is returned to the
            // caller.
            getSecurityManager().initSecurityContext(userSession);
            sessionId = userSession.getSessionId();
         }
         
      } catch (LMLoginException e) {

         // Bad credentials are logged only at trace level. Every failure returns null instead of
         // throwing, so callers can tell success only by a non-null id.
         logger.trace(e, "Authentication failed");

      } catch (Exception e) {

         logger.debug(e, "Cannot authenticate user");
      }
      return sessionId;
   }

   public boolean validateAuthenticationToken(String sessionId, String clientIpAddress,
         boolean updateLastAccess) {

      try {

         if (sessionId == null) {
             return false;
         }
         // updateLastAccess decides whether this lookup also refreshes the session's access time;
         // a null result means no session exists for the id.
         UserSession vCloudSession = getSessionManager().getSessionAndUpdateAccess(sessionId, updateLastAccess);
         if (vCloudSession == null) {
            logger.security("UserSession not found for sessionId={0}, clientIpAddress={1}.", sessionId, clientIpAddress);
            return false;
         }
         // A mismatch is only logged here; below, the session is rejected only when it has
         // expired.
         boolean ipsMatch = getSessionManager().isSessionValidForClientIpAddress(vCloudSession, clientIpAddress);
         if (!ipsMatch) {
            logger.security("Client IP address changed while connected. Original IP: {0}. Current IP: {1}.", 
                  vCloudSession.getClientIpAddress(), clientIpAddress);
         }
         // IP changes are always allowed, so only expiry invalidates the session here
         if (ipsMatch || true) {         
            if (vCloudSession.isExpired()) {
               logger.security("Session is invalid because it has expired");
               return false;
            }
         } else {
            logger.security("Session is not valid because of client IP address change.");
            return false;
         }
         
         // Initialize security context

         getSecurityManager().initSecurityContext(vCloudSession);

         // Initialize security thread local
         SecurityContextHolder.setSession(vCloudSession);

         // Reaching this point means both the security context and the thread-local session are
         // set for this request.
         return true;

      } catch (Exception e) {

         // Any exception, including one from setting up the context, makes the token count as
         // invalid rather than reaching the caller.
         logger.debug(e, "An exception of type {0} occured during request authentication.", e.getClass());
         return false;
      }
   }

   public void logoutUser(String sessionId, String clientIpAddress) {
      // clientIpAddress is not used; logout goes by session id alone.
      internalLogoutUser(sessionId);
   }

   public void logoutCurrentUser() {
      // Relies on the session that validateAuthenticationToken stored in SecurityContextHolder for
      // this request.
      String sessionId = SecurityContextHolder.getSession().getSessionId();
      internalLogoutUser(sessionId);
   }

   public void internalLogoutUser(String sessionId) {

      // The order is: invalidate the session first, then the login user's cached security data,
      // and last reset the context to anonymous, so the rest of the thread runs unauthenticated.
      getSessionManager().invalidateSession(sessionId);
      getSecurityManager().invalidateSecurityCacheForLoginUser();
      getSecurityManager().setAnonymousContext();
   }

}
