/*
 * Authenticates organization users by password, Kerberos ticket, SAML assertion or encrypted login
 * token, delegating each check to an OrgMemberProvider created per organization, then posts a
 * login event and turns the outcome into a UserSession or an LMLoginException. Builds
 * SecurityContext objects, keeps them in an Ehcache keyed by operating org, login user and login
 * org, and installs them in SecurityContextHolder; user, login and org-setting changes remove
 * entries and sessions so the next request rebuilds them. Also creates organizations inside one
 * transaction tracked by a job, manages users, groups, roles, Kerberos realms and domain mappings
 * (database rows mirrored in the shared KerberosConfigurationManager), per-org settings stored as
 * key/value config, and the trust store. The Spring setters, including both caches and the trust
 * store listener, must be called before init, which loads Kerberos data and registers the
 * listener.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.annotation.AuthorizeObjByFirstParam;
import com.vmware.ssdc.backendbase.cache.SecurityContextCacheKey;
import com.vmware.ssdc.backendbase.cache.TrustStoreCacheEventListener;
import com.vmware.ssdc.backendbase.dao.KerberosDomainRealmDao;
import com.vmware.ssdc.backendbase.dao.KerberosRealmConfigDao;
import com.vmware.ssdc.backendbase.dao.MemberSourceDao;
import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.dao.UserDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateKerberosDomainRealmDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateKerberosRealmConfigDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationUserPreferenceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.ISysOrganization;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.interfaces.OrganizationFactoryInterface;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.ldap.loginmodule.KerberosConfigurationManager;
import com.vmware.ssdc.backendbase.ldap.loginmodule.KerberosRealmConfiguration;
import com.vmware.ssdc.backendbase.security.AclManager;
import com.vmware.ssdc.backendbase.security.AnonymousSecurityContext;
import com.vmware.ssdc.backendbase.security.CheckOperation;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.services.ObjectConfigService;
import com.vmware.ssdc.backendbase.usermanagement.LdapSyncHelper;
import com.vmware.ssdc.backendbase.usermanagement.OrgMemberProvider;
import com.vmware.ssdc.backendbase.usermanagement.SelfDeleteOrDisableException;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.ssdc.backendbase.util.PasswordUtil;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.library.exceptions.InvalidRoleException;
import com.vmware.ssdc.library.exceptions.InvalidUserException;
import com.vmware.ssdc.library.exceptions.LMDuplicateNameException;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.ssdc.library.exceptions.LoginTokenException;
import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.ssdc.library.types.EnumRight;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.crypto.EncryptionManager;
import com.vmware.ssdc.util.crypto.TrustStore;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.OrgFederationSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgGeneralSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgGuestPersonalizationSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgOperationLimitsSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgResourceCleanupSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserPreferenceSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapMode;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;
import com.vmware.vcloud.api.presentation.entity.system.SystemPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.vapp.LeaseSettings;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.backendbase.audit.AuthenticationEventBuilder;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.KerberosRealmConfigModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.OrganizationUserPreference;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.security.TrustStoreTag;
import com.vmware.vcloud.common.model.security.TruststoreModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateTruststoreDao;
import com.vmware.vcloud.common.persist.dao.TruststoreDao;
import com.vmware.vcloud.common.trust.TrustManagerConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class CSecurityManager implements ISecurityManager {

    private static Logger logger = LoggerHelper.getLogger(CSecurityManager.class.getName());

    /**
     * Built with new in each instance rather than injected, so these DAOs cannot be replaced
     * through the container configuration.
     */
    private final UserDao userDao = new HibernateUserDao();
    private final OrganizationDao orgDao = new HibernateOrganizationDao();
    private final RoleDao roleDao = new HibernateRoleDao();
    private final KerberosRealmConfigDao kerberosRealmConfigDao = new HibernateKerberosRealmConfigDao();
    private final KerberosDomainRealmDao kerberosDomainRealmDao  = new HibernateKerberosDomainRealmDao();
    private final OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
    /**
     * Holds the single trust store row looked up by TrustStoreTag.VSPHERE in getVcTruststore and
     * updateVcTruststore.
     */
    private final TruststoreDao truststoreDao = new HibernateTruststoreDao();

    private TrustManagerConfigurationService trustManagerConfigurationService;

    private SessionManager sessionManager;
    private LdapManager ldapManager;
    /**
     * Ehcache of built SecurityContext values keyed by SecurityContextCacheKey;
     * buildSecurityContext fills it and login, disable, evict, settings and federation updates
     * remove entries so later requests rebuild from current data.
     */
    private Cache securityContextCache;
    /**
     * Maps a truststore id to its tag string; updateVcTruststore replaces the entry and init
     * registers trustStoreCacheEventListener on this cache, so both must be set before init runs.
     */
    private Cache trustStoreCache;
    private TrustStoreCacheEventListener trustStoreCacheEventListener;

    private AclManager aclManager;

    private IdentityService identityService;

    private IdentityProviderService identityProviderService;

    private ConfigurationService configurationService;

    /**
     * Source of org-user lookups and of each org's hidden system user id, used by
     * buildSecurityContext, generateContext and the findOrgUser overloads.
     */
    private OrganizationFactoryInterface organizationFactory;
    
    /**
     * Protected so a subclass may assign it before first use; otherwise getObjectConfigService
     * fills it on demand, and most methods here call ObjectConfigService.getInstance directly
     * instead.
     */
    protected ObjectConfigService objectConfigService;

    /**
     * Field-injected, unlike the setter-injected collaborators; handed to every OrgMemberProvider
     * and used by CreateOrganization to track its job.
     */
    @Autowired
    private JobManagerInterface jobManager;

    /**
     * Config keys read by getOrgResourceCleanupSettings; when a flag key is absent the value
     * defaults to true.
     */
    public static final String ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_FLAG_DELETION = "CleanupVAppFlagDeletion";
    public static final String ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_FLAG_DELETION = "CleanupVAppTemplateFlagDeletion";
    /**
     * 60 * 60 * 24 * 7 = 604800 seconds, seven days, used when an org has no stored vApp
     * deployment lease.
     */
    private static final int DEFAULT_ORG_DEPLOYMENT_LEASE_SECONDS = 60 * 60 * 24 * 7;
    /**
     * 60 * 60 * 24 * 30 = 2592000 seconds, thirty days, the default for both the vApp and the vApp
     * template storage lease.
     */
    private static final int DEFAULT_ORG_STORAGE_LEASE_SECONDS = 60 * 60 * 24 * 30;

    /**
     * Stored per org by updateOrgResourceCleanupSettings and read back with the lease defaults
     * above.
     */
    public static final String ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_DEPLOYMENT_LEASE_SECONDS = "CleanupVAppMaxDeploySeconds";
    public static final String ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_STORAGE_LEASE_SECONDS = "CleanupVAppMaxStorageSeconds";
    public static final String ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_STORAGE_LEASE_SECONDS = "CleanupVAppTemplateMaxStorageSeconds";

    /**
     * Written by updateOrgGeneralSettings and read by getOrgGeneralSettings, which falls back to 0
     * or false for a missing key.
     */
    private static final String ORG_GENERAL_SETTINGS_USE_SERVER_BOOT_SEQUENCE = "ORG_GENERAL_SETTINGS_USE_SERVER_BOOT_SEQUENCE";
    private static final String ORG_GENERAL_SETTINGS_DELAY_AFTER_POWER_ON = "ORG_GENERAL_SETTINGS_DELAY_AFTER_POWER_ON";
    private static final String ORG_GENERAL_SETTINGS_DEPLOYED_QUOTA = "ORG_GENERAL_SETTINGS_DEPLOYED_QUOTA";
    private static final String ORG_GENERAL_SETTINGS_STORED_QUOTA = "ORG_GENERAL_SETTINGS_STORED_QUOTA";

    /**
     * Guest personalization keys; the domain user password value is stored encrypted and decrypted
     * on read.
     */
    public static final String ORG_GP_DOMAIN_NAME = "ORG_GP_DOMAIN_NAME";
    public static final String ORG_GP_DOMAIN_USER_NAME = "ORG_GP_DOMAIN_USER_NAME";
    public static final String ORG_GP_DOMAIN_USER_PASSWORD = "ORG_GP_DOMAIN_USER_PASSWORD";
    public static final String ORG_GP_DOMAIN_MACHINEOBJECTOU = "ORG_GP_DOMAIN_MACHINEOBJECTOU";
    public static final String ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS = "ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS";

    /**
     * Per-org lockout keys; getOrgPasswordPolicySettings falls back to the system-wide DbConfig
     * values for each one that is absent.
     */
    public static final String ORG_ACCOUNT_LOCKOUT_ENABLED = "ORG_ACCOUNT_LOCKOUT_ENABLED";
    public static final String ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES = "ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES";
    public static final String ORG_INVALID_LOGINS_BEFORE_LOCKOUT = "ORG_INVALID_LOGINS_BEFORE_LOCKOUT";

    /**
     * Counter names on the diagnostics logger; only handleAuthResult increments them, so
     * loginWithToken and sessionlessLogin leave them unchanged.
     */
    private static final String SUCCESSFUL_LOGINS_COUNTER = "successfulLogins";
    private static final String FAILED_LOGINS_COUNTER = "failedLogins";

    /**
     * Operation limit keys, kept both in the config map and in the matching Organization entity
     * fields.
     */
    public static final String CONSOLES_PER_VM_LIMIT = "consolesPerVmLimit";
    public static final String OPS_PER_ORG_LIMIT = "opsPerOrgLimit";
    public static final String OPS_PER_USER_LIMIT = "opsPerUserLimit";

    private final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getRootLogger(ComponentType.USER_SESSIONS);

    /**
     * Seeds both login counters at zero so they are present before the first login attempt.
     */
    public CSecurityManager() {
        diagnostics.record(SUCCESSFUL_LOGINS_COUNTER, 0L);
        diagnostics.record(FAILED_LOGINS_COUNTER, 0L);
    }

    /**
     * Loads Kerberos realms and mappings from the database into the shared manager, then attaches
     * the trust store listener; trustStoreCache and the listener must already be injected or the
     * second call fails.
     */
    public void init() {
        loadKerberosConfigurations();
        trustStoreCache.getCacheEventNotificationService().registerListener(trustStoreCacheEventListener);
    }

    /**
     * All in-memory Kerberos state lives in this one shared instance, so every change here is seen
     * by all its other users in the process.
     */
    private KerberosConfigurationManager getKerberosConfigurationManager() {
        return KerberosConfigurationManager.getInstance();
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setLdapManager(LdapManager ldapManager) {
        this.ldapManager = ldapManager;
    }

    @Required
    public void setAclManager(AclManager aclManager) {
        this.aclManager = aclManager;
    }

    @Required
    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
    }

    @Required
    public void setIdentityProviderService(IdentityProviderService identityProviderService) {
        this.identityProviderService = identityProviderService;
    }

    @Required
    public void setOrganizationFactory(OrganizationFactoryInterface organizationFactory) {
        this.organizationFactory = organizationFactory;
    }

    @Required
    public void setTrustManagerConfigurationService(TrustManagerConfigurationService trustManagerConfigurationService) {
        this.trustManagerConfigurationService = trustManagerConfigurationService;
    }

    @Required
    public void setTrustStoreCacheEventListener(TrustStoreCacheEventListener trustStoreCacheEventListener) {
        this.trustStoreCacheEventListener = trustStoreCacheEventListener;
    }
    
    /**
     * Lazy accessor; the first call stores the shared instance in the field so later calls return
     * it directly.
     */
    private ObjectConfigService getObjectConfigService() {
    	if (objectConfigService == null) {
    		objectConfigService = ObjectConfigService.getInstance();
    	}
		return objectConfigService;
	}

    @Override
    public boolean isSystemUser(BaseObjectId userId) {
        // Equality with the fixed system user id; any other id, including the hidden system user
        // of an org, gives false.
        return Constants.SYS_USER_ID.equals(userId);
    }

    @Override
    public EntityRef getOrgEntityRef(BaseObjectId orgId) {
        // An unknown id yields null instead of an exception.
        Organization org = orgDao.get(orgId);
        if (org == null) {
            return null;
        }
        return org.createEntityRef();
    }

    @Override
    public UserSession login(String username, String password, String organization, String clientIpAddress, String proxyAddress, Locale locale) {
        // An unknown organization name returns null without an attempt or a login event, whereas
        // the id-based overload reports failures by throwing LMLoginException.
        IOrganization org = orgDao.findOrgByName(organization);

        if (org == null) {
           return null;
        }

        BaseObjectId organizationId = org.getOrganizationId();

        return login(organizationId, username, password, clientIpAddress, proxyAddress, locale);
    }

    @Override
    public UserSession login(BaseObjectId orgId, String userName, String password, String clientAddress, String proxyAddress, Locale locale) {
        Throwable cause = null;
        boolean success = false;
        User user = null;
        BaseObjectId userId = Constants.INVALID_USER_ID;

        // An empty name never reaches the provider and posts no login event; handleAuthResult
        // rethrows this exception unchanged.
        if (StringUtils.isEmpty(userName)) {
            cause = new LMLoginException("CSecurityManager.20", getClass());
        } else {
            OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
            String orgUsername = null;
            try {
                orgUsername = orgProvider.login(userName, password.toCharArray());
                // Only a non-blank name from the provider counts as success; a null or blank
                // return leaves success false with no cause, which handleAuthResult wraps in a
                // generic LMLoginException.
                if (orgUsername != null && !StringUtils.isBlank(orgUsername)) {
                    user = orgProvider.getVcloudUser(orgUsername);
                    userId = user.getUserId();
                    success = true;
                }
            } catch (LMLoginException e) {
                cause = e;
            } catch (NamingException e) {
                cause = e;
            } finally {
                // query the user by external name in case of exception otherwise sendLoginEvent(..) below wont be correct.
                if (Constants.INVALID_USER_ID.equals(userId)) {
                    try {
                        // Looks the user up by the name that was typed; an InvalidUserException is
                        // swallowed so the event still goes out with INVALID_USER_ID.
                        user = orgProvider.getVcloudUser(userName);
                        if (user != null) {
                            userId = user.getUserId();
                        }
                    } catch (InvalidUserException ex) {
                        // trap cause
                    }
                }
    
                // On success the event uses the name returned by the provider, which may differ
                // from the typed one; on failure only the typed name is known.
                if (success) {
                    sendLoginEvent(orgUsername, userId, orgProvider, clientAddress, proxyAddress, success);
                } else {
                    sendLoginEvent(userName, userId, orgProvider, clientAddress, proxyAddress, success);
                }
            }
        }

        return handleAuthResult(success, cause, orgId, userId, locale);
    }

    @Override
    public UserSession login(BaseObjectId orgId, byte[] kerberosToken, String clientAddress, String proxyAddress, Locale locale) {

        Throwable cause = null;
        boolean success = false;
        BaseObjectId userId = Constants.INVALID_USER_ID;

        OrgMemberProvider org = createOrgMemberProvider(orgId);
        String username = null;
        try {
            username = org.login(kerberosToken);
            User user = org.getVcloudUser(username);
            userId = user.getUserId();
            success = true;
            sendLoginEvent(username,userId,org,clientAddress,proxyAddress,success);
        } catch (LMLoginException e) {
        	cause = e;
        } catch (NamingException e) {
        	cause = e;
        } 

        return handleAuthResult(success, cause, orgId, userId, locale);
    }

    /**
     * Success: counts the login, creates the session and drops the cached context for key (orgId,
     * userId, orgId) so it is rebuilt with current roles; if that context was an admin one, every
     * impersonation entry of the user is dropped too. Failure: counts it and throws, rethrowing an
     * LMLoginException as is and wrapping any other cause as a sub-exception of a generic one.
     */
    private UserSession handleAuthResult(Boolean success, Throwable cause, BaseObjectId orgId, BaseObjectId userId, Locale locale) {
        if (success) {

            diagnostics.increment(SUCCESSFUL_LOGINS_COUNTER);

            UserSession session = sessionManager.createSession(userId, orgId, locale);

            // remove the previous security context for the user id and organization
            // will force an update.
            SecurityContextCacheKey cacheKey = new SecurityContextCacheKey(orgId, userId, orgId);
            // Example: a system admin logging into the system org has key (SYS, user, SYS); if an
            // admin context is cached there, clearAllAdminContexts also removes that user's
            // entries for every org the user impersonated.
            Element cachedContext = securityContextCache.get(cacheKey);
            if (cachedContext != null) {
                securityContextCache.remove(cacheKey);

                // if administrator is logging in then clear out other organization context caches.
                SecurityContext sc = (SecurityContext)cachedContext.getValue();
                if(sc.isAdmin()) {
                    clearAllAdminContexts(userId);
                }
            }

            return session;            
        } else {
            diagnostics.increment(FAILED_LOGINS_COUNTER);

            // throw user login exception with sub-exceptions attached.
            if(cause instanceof LMLoginException) {
                throw (LMLoginException)cause;
            } else {
                // A null cause, as when the provider returned a blank name, still produces this
                // generic exception, just without a sub-exception.
                LMLoginException ex = new LMLoginException("CSecurityManager.21", getClass());
                if (cause != null) {
                    ex.AddSubException(cause);
                }
                throw ex;
            }
        }
    }

    @Override
    public UserSession loginWithToken(BaseObjectId orgId, String username, String encryptedToken, Locale locale) {
        UserSession session = null;
        try {
            byte[] key = getUserTokenKey(orgId, username);
            LoginToken token = LoginTokenUtility.deserializeEncrypted(encryptedToken, key);
            OrgMemberProvider orgProvider = createOrgMemberProvider(token.getOrgId());
            User user = orgProvider.getVcloudUser(token.getUsername());

            if (user.isExternal()) {
                // A sync that reports the user is no longer valid in the external source ends the
                // login, so a user removed from the directory cannot reuse an old token.
                OrganizationMember orgUser = orgProvider.getOrgUser(token.getUsername());
                boolean isUserStillValid = orgProvider.syncOrgUserWithSource(orgUser);
                if (!isUserStillValid) {
                    throw new LMLoginException();
                }
            }

            if (!orgProvider.isUserEnabled(user.getUsername()) ) {
                throw new LMLoginException();
            }

            BaseObjectId userId = user.getUserId();
            session = sessionManager.createSession(userId, token.getOrgId(), locale);
        } catch (LMLoginException ex) {
            throw ex;
        } catch (NamingException e) {
            LMLoginException loginException = new LMLoginException();
            loginException.AddSubException(e);
            throw loginException;
        } catch (IOException e) {
            LMLoginException loginException = new LMLoginException();
            loginException.AddSubException(e);
            throw loginException;
        } catch (ClassNotFoundException e) {
            LMLoginException loginException = new LMLoginException();
            loginException.AddSubException(e);
            throw loginException;
        }

        return session;
    }

    @Override
    public UserSession loginWithSaml(BaseObjectId orgId, UserSpec user, List<String> groups, String clientAddress, String proxyAddress, Locale locale) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId); 
        boolean success = false;
        Exception cause = null;
        BaseObjectId userId = Constants.INVALID_USER_ID;

        try {
            success = orgProvider.login(user, groups);
            if (success) {
                OrganizationMember member = orgMemberDao.getOrganizationUser(orgId, user.getName());
                userId = member.getMemberId();
            }
        } catch (LMException e) {
            cause = e;
        } catch (NamingException e) {
            cause = e;
        } finally {
            if (Constants.INVALID_USER_ID.equals(userId)) {
                try {
                    User vcdUser = orgProvider.getVcloudUser(user.getName(), IdentityProviderType.SAML);
                    if (vcdUser != null) {
                        userId = vcdUser.getUserId();
                    }
                } catch (InvalidUserException ex) {
                    // trap cause
                }
            }

            sendLoginEvent(user.getName(), userId, orgProvider, clientAddress, proxyAddress, success);
        }

        return handleAuthResult(success, cause, orgId, userId, locale);
    }

    /**
     * Encrypts with the key of the user named in the token; an IOException during serialization
     * becomes a LoginTokenException.
     */
    private String encryptAndSerializeLoginToken(LoginToken token){
        byte[] key = getUserTokenKey(token.getOrgId(), token.getUsername());
        try {
            return LoginTokenUtility.serializeEncrypted(token, key);
        } catch (IOException e) {
            LoginTokenException tokenException = new LoginTokenException();
            tokenException.AddSubException(e);
            throw tokenException;
        }
    }

    @Override
    public String createLoginToken(BaseObjectId orgId, String username){
        LoginToken loginToken = new LoginToken(orgId, username);
        return encryptAndSerializeLoginToken(loginToken);
    }

    @Override
    public String renewLoginToken(BaseObjectId orgId, String username, String encryptedTokenString){
        byte[] key = getUserTokenKey(orgId, username);
        LoginToken token;
        try {
            token = LoginTokenUtility.deserializeEncrypted(encryptedTokenString, key);
        } catch (IOException e) {
            LoginTokenException tokenException = new LoginTokenException();
            tokenException.AddSubException(e);
            throw tokenException;
        } catch (ClassNotFoundException e) {
            LoginTokenException tokenException = new LoginTokenException();
            tokenException.AddSubException(e);
            throw tokenException;
        }

        long lifeTimeHours = DbConfig.Settings.getUserLoginTokenLifetimeHours();
        return encryptAndSerializeLoginToken(token.renewToken(lifeTimeHours));
    }

    /**
     * Resolves name to org member through the provider, member id to the identity-service user,
     * and returns that user's token key.
     */
    private byte[] getUserTokenKey(BaseObjectId orgId, String userName){
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        OrganizationMember orgUser = orgProvider.getOrgUser(userName);
        User user = findUserById(orgUser.getMemberId());
        return user.getTokenKey();
    }

    @Override
    public void sendLoginEvent(String userName, BaseObjectId userId, OrgMemberProvider org, String clientIpAddress, String proxyAddress, boolean success) {
        EntityRef userRef = null;
        EntityRef orgUserRef = null;
        EntityRef orgRef = org.createEntityRef();
        
        // if the user id is invalid, the login failed and there is no org user to look up.
        if (Constants.INVALID_USER_ID.equals(userId)) {
            // Both refs carry INVALID_USER_ID here, because without a user there is no org member
            // row to resolve.
            userRef = new EntityRef(userId.toString(),"com.vmware.vcloud.entity.user", userName);
            orgUserRef = new EntityRef(Constants.INVALID_USER_ID.toString(), "com.vmware.vcloud.entity.user", userName);
        } else {
            userRef = new EntityRef(userId.toString(),"com.vmware.vcloud.entity.user", userName);
            IOrganizationUser orgUser = findOrgUser(BaseObjectId.from(orgRef), BaseObjectId.from(userRef));
            // Uses the identity service from BeanProvider rather than the injected field; both
            // resolve the member id to the stored username.
            String username = BeanProvider.getInstance().getIdentityService().getUser(orgUser.getMemberId()).getUsername();
            orgUserRef = new EntityRef(orgUser.getOrganizationMemberId().toString(), "com.vmware.vcloud.entity.user", username);
        }

        AuthenticationEventBuilder builder = new AuthenticationEventBuilder(userRef, orgUserRef, orgRef, clientIpAddress, proxyAddress);

        Event event = builder.eventOfType("com/vmware/vcloud/event/session/login")
                .withStatus(success)
                .build();
        
        try {                
            EventHelper.getInstance().postEvent(event);
        } catch (EventDispatchException e) {
            logger.error(e, "Could not post login event.");      
        }        
    }

    @Override
    public boolean sessionlessLogin(BaseObjectId orgId, String username, String password) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        BaseObjectId userId = Constants.INVALID_USER_ID;
        boolean authenticated = false;
        try {
            String orgUsername = orgProvider.login(username, password.toCharArray());
            authenticated = (orgUsername != null && !StringUtils.isBlank(orgUsername));
            if (authenticated) {
                User user = orgProvider.getVcloudUser(username);
                if (user != null) {
                    userId = user.getUserId();
                }
            }
        } catch (Exception ex) {
            logger.error(ex, "Login failed");
        } finally {
            sendLoginEvent(username, userId, orgProvider, "UNKNOWN", "", authenticated);
        }

        return authenticated;
    }

    // Clear out all system administrator org contexts cached for the given admin.
    private void clearAllAdminContexts(BaseObjectId adminId) {
        logger.trace("Clearing all admin contexts for " + adminId);
        // Only keys that have not expired are listed, and the assert is checked only when
        // assertions are enabled.
        List keyList = securityContextCache.getKeysWithExpiryCheck();
        for (Object key : keyList) {
            assert(key instanceof SecurityContextCacheKey);
            SecurityContextCacheKey cacheKey = (SecurityContextCacheKey)key;
            // Example: admin A logged into the system org and operating in org X holds a key whose
            // login org is SYS, so it is removed; a context A holds after logging into org X
            // directly has login org X and stays.
            if(Constants.SYS_ORG_ID.equals(cacheKey.getLoginOrgId()) && cacheKey.getLoginUserId().equals(adminId)) {
                logger.trace("Clearing system context for org " + cacheKey.getOperatingOrgId());
                securityContextCache.remove(key);
            }
        }
     }

    @Override
    public SecurityContext buildSecurityContext(BaseObjectId loginUserId, BaseObjectId operatingOrgId, boolean isAdmin) {
        if (Constants.INVALID_ORG_ID.equals(operatingOrgId)) {
            logger.error("GetSecurityContext failed with invalid org id.");
            throw new LMException("CSecurityManager.0", CSecurityManager.class);
        }

        // Examples: admin with operating org X gives impersonation and login org SYS; admin in SYS
        // gives no impersonation and login org SYS; non-admin gives login org equal to the
        // operating org.
        boolean impersonateSysAdmin = (isAdmin && !Constants.SYS_ORG_ID.equals(operatingOrgId));
        BaseObjectId loginOrgId = impersonateSysAdmin ? Constants.SYS_ORG_ID : operatingOrgId;

        SecurityContextCacheKey cacheKey = new SecurityContextCacheKey(operatingOrgId, loginUserId, loginOrgId);

        // The cached object itself is returned and shared, so setters called on it later, such as
        // setLocale in initSecurityContext, change the cached copy too.
        Element cachedContext = securityContextCache.get(cacheKey);
        if(cachedContext != null) {
            return (SecurityContext)cachedContext.getValue();
        }

        // Looked up in the login org, so during impersonation this is the admin's membership in
        // the system org, which supplies the roles and the login member id.
        IOrganizationUser orgUser = organizationFactory.GetOrgUser(loginOrgId, loginUserId);

        SecurityContext securityContext = null;
        if (impersonateSysAdmin) {
            // Inside the target org the context acts as its hidden system user, so data is owned
            // and checked under that user.
            BaseObjectId operatingUserId = getHiddenSystemUser(operatingOrgId);

            securityContext = generateContext(isAdmin, loginUserId, Constants.SYS_ORG_ID, operatingUserId, operatingOrgId);
            User user = identityService.getUser(operatingUserId);
            // The hidden user's names overwrite the ones generateContext already set from the same
            // user.
            securityContext.setUserName(user.getUsername());
            securityContext.setUserFullName(user.getFullname());

            // Need to set the role names that are valid in the current organization
            securityContext.setRoles(orgUser.GetRoleNames());

            logger.trace("Impersonating to userid = {0}.", operatingUserId);
        } else {
            // Without impersonation the login and operating user are the same and the login org
            // equals the operating org.
            securityContext = generateContext(isAdmin, loginUserId, operatingOrgId, loginUserId, operatingOrgId);
        }

        // set the login member id
        securityContext.setLoginMemberId(orgUser.getOrganizationMemberId());
        
        // add new context to cache
        securityContextCache.put(new Element(cacheKey, securityContext));

        return securityContext;
    }

    /**
     * Builds a fresh context for an operating user in an operating org. Unless the user is the
     * system user, the org is the system org, or the user is the org's hidden system user, a
     * disabled user or org raises OperationDeniedException. Operations and rights come from
     * aclManager and depend on the admin flag.
     */
    private SecurityContext generateContext(boolean isAdminUser, BaseObjectId loginUserId, BaseObjectId loginOrgId, BaseObjectId operatingUserId, BaseObjectId operatingOrgId) {
        IOrganization org = orgDao.findOrgById(operatingOrgId);

        IOrganizationUser orgUser = organizationFactory.GetOrgUser(operatingOrgId, operatingUserId);

        // Each call asks organizationFactory for the hidden system user, so the exemption always
        // follows the org's current hidden user.
        if (!isSystemUser(operatingUserId) && !Constants.SYS_ORG_ID.equals(operatingOrgId) && !getHiddenSystemUser(operatingOrgId).equals(operatingUserId)) {
            // no need to validate system & hidden system user
            checkUserEnabled(operatingOrgId, orgUser);
            checkOrgEnabled(org);
        }

        // Includes the ids of groups the user belongs to, so group-granted access counts as the
        // user's own.
        List<BaseObjectId> orgMemberIdList = GetOrgMemberIds(operatingOrgId, operatingUserId);
        List<String> roleNames = orgUser.GetRoleNames();
        User user = identityService.getUser(operatingUserId);
        List<Operation> operations = aclManager.getOrganizationUserOperations(orgUser, isAdminUser);
        List<EntityRef> rightIds = aclManager.getOrganizationUserRights(orgUser, isAdminUser);
        SecurityContext securityContext = new SecurityContext();
        securityContext.setLoginUserId(loginUserId);
        securityContext.setLoginOrgId(loginOrgId);

        // context userid can be different than the login userid when
        // doing system impersonation, otherwise they are the same.
        securityContext.setUserId(operatingUserId);
        securityContext.setUserName(user.getUsername());
        securityContext.setUserFullName(user.getFullname());

        securityContext.setAdmin(isAdminUser);
        securityContext.setOrganizationId(operatingOrgId);
        securityContext.setOrganizationName(org.getName());
        securityContext.setOrgMemberIdList(orgMemberIdList);
        securityContext.setOperations(operations);
        securityContext.setRoles(roleNames);
        securityContext.setRights(rightIds);
        return securityContext;
    }

    /**
     * Removes the user's session in the org and the non-impersonation cache key (orgId, userId,
     * orgId); entries whose login org is the system org are left in place.
     */
    public void invalidateSecurityCacheForUser(BaseObjectId orgId, BaseObjectId userId) {
        sessionManager.invalidateSessionByUserIdAndOrg(userId, orgId);
        SecurityContextCacheKey cacheKey = new SecurityContextCacheKey(orgId, userId, orgId);
        securityContextCache.remove(cacheKey);
    }

    @Override
    public void evictUser(BaseObjectId orgId, BaseObjectId userId) {
        // Reset the user token.
        IntegratedUserModel user = identityService.getIntegratedUser(userId);
        // A new key makes every login token encrypted with the old key unreadable by
        // loginWithToken and renewLoginToken.
        user.setTokenKey(PasswordUtil.generateUserToken());
        identityService.updateUser(user);

        // Invalidate sessions on this VCD.
        sessionManager.invalidateSessions(userId);

        // Invalidate security cache on this VCD.
        invalidateSecurityCacheForUser(orgId, userId);
    }

    @Override
    public void invalidateSecurityContextForAllUsersInOrg(BaseObjectId orgId) {
        List<OrganizationMember> users = orgMemberDao.getAllOrgUsers(orgId);
        for (OrganizationMember user : users) {
            invalidateSecurityCacheForUser(orgId, user.getMemberId());
        }
    }

    @Override
    public void invalidateSecurityCacheForLoginUser() {
        SecurityContext context = getSecurityContext();
        BaseObjectId orgId = context.getLoginOrgId();
        BaseObjectId userId = context.getLoginUserId();
        SecurityContextCacheKey cacheKey = new SecurityContextCacheKey(orgId, userId, orgId);
        securityContextCache.remove(cacheKey);
    }

    /**
     * A null org is treated like a disabled one, and the log then records null as the name.
     */
    private void checkOrgEnabled(IOrganization org) {
        if (org == null || !org.getIsEnabled()) {
            Object[] orgnames = new Object[1];
            orgnames[0] = org != null ? org.getName() : null;
            logger.debug("Access attempted for disabled organization = {0}.", orgnames);
            throw new OperationDeniedException(MessageId.NOT_AUTHORIZED);
        }
    }

    /**
     * Only the user's enabled flag is tested; a disabled user gets the same NOT_AUTHORIZED denial
     * as a disabled org.
     */
    private void checkUserEnabled(BaseObjectId orgId, IOrganizationUser user) {
        if (!user.getIsEnabled()) {
            logger.debug("Access attempted for disabled userid = {0}.", user.getMemberId());
            throw new OperationDeniedException(MessageId.NOT_AUTHORIZED);
        }
    }

    /**
     * Collects the user's group ids from the identity service, then asks a newly created DAO for
     * the org member ids of the user and those groups in the org.
     */
    private static List<BaseObjectId> GetOrgMemberIds(BaseObjectId orgId, BaseObjectId userId) {
        IdentityService identityService = BeanProvider.getInstance().getIdentityService();
        List<BaseObjectId> groupIds = identityService.getGroupsByUserId(userId);

        OrganizationMemberDao orgUserDao = new HibernateOrganizationMemberDao();
        return orgUserDao.getOrgUserIds(orgId, userId, groupIds);
    }

    @Override
    public void unstrandUsers(BaseObjectId orgId) {
        List<OrganizationMember> orgUsers = orgMemberDao.getUnstrandableUsersList(orgId);
        Collection<Collection<OrganizationMember>> usersCollection = LdapSyncHelper.chunkCollections(orgUsers);

        Conversation conversation = ConversationFactory.getConversation();
        for (Collection<OrganizationMember> users : usersCollection) {
            conversation.beginTransaction();
            try {
                orgMemberDao.setOrgUsersStranded(users, false);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    @Override
    public void strandUsers(BaseObjectId orgId) {
        List<OrganizationMember> orgUsers = orgMemberDao.getPossibleStrandedUsersList(orgId);
        Collection<Collection<OrganizationMember>> usersCollection = LdapSyncHelper.chunkCollections(orgUsers);

        Conversation conversation = ConversationFactory.getConversation();
        for (Collection<OrganizationMember> users : usersCollection) {
            conversation.beginTransaction();
            try {
                orgMemberDao.setOrgUsersStranded(users, true);
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        }
    }

    @Override
    public void updateUserPreferenceSettings(UserPreferenceSettings settings) {
        BaseObjectId orgMemberId = BaseObjectId.from(settings.getOrgUserId());
        OrganizationUserPreference preference = new OrganizationUserPreference();
        preference.setOrgUserId(orgMemberId);
        preference.setStartPage(settings.getStartPage());
        preference.setNumberOfItems(settings.getNumberOfItems());
        preference.setDeploymentLeaseAlertTime(settings.getDeploymentLeaseAlertTime());
        preference.setStorageLeaseAlertTime(settings.getStorageLeaseAlertTime());
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            conversation.saveOrUpdate(preference);
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @Override
    public void enableUser(IOrganizationUser orgUser) {
        BaseObjectId orgId = orgUser.getOrganizationId();

        OrgMemberProvider provider = createOrgMemberProvider(orgId);
        provider.enableUser(orgUser.getOrganizationMemberId(), true);
    }

    @Override
    public void disableUser(IOrganizationUser orgUser) {
        BaseObjectId orgId = orgUser.getOrganizationId();
        BaseObjectId userId = orgUser.getMemberId();
        preventSelfDeleteOrDisable(orgId, userId);

        OrgMemberProvider provider = createOrgMemberProvider(orgId);
        provider.enableUser(orgUser.getOrganizationMemberId(), false);

        // invalidate the disabled user's session and cached security context.
        invalidateSecurityCacheForUser(orgId, userId);
    }

    @Override
    public void unlockUser(IOrganizationUser orgUser) {
        BaseObjectId orgId = orgUser.getOrganizationId();

        OrgMemberProvider provider = createOrgMemberProvider(orgId);
        provider.unlockUser(orgUser.getOrganizationMemberId());
    }

    @CheckOperation(Operation.USER_CREATE)
    @Override
    public IOrganizationUser createUser(BaseObjectId organizationId, String username, String password, BaseObjectId roleId) {
        UserSpec spec = new UserSpec();
        spec.setName(username);
        RoleSpec role = getRoleSpec(roleId);
        if (role == null) {
            throw new InvalidRoleException(roleId);
        }
        spec.setRoleEntityRef(role.getSelf());

        return createUser(organizationId, spec, password);
    }

    @CheckOperation(Operation.USER_CREATE)
    @Override
    public IOrganizationUser createUser(BaseObjectId organizationId, UserSpec spec, String password) {
        if (StringUtils.isEmpty(spec.getName()) || StringUtils.isEmpty(password)) {
            throw new LMException("CSecurityManager.1", CSecurityManager.class);
        }

        OrgMemberProvider orgProvider = createOrgMemberProvider(organizationId);
        IOrganizationUser orgUser = null;
        try {
            orgUser = orgProvider.createUser(spec, password.toCharArray());
        } catch (NamingException e) {
            return null;
        }
        return orgUser;
    }

    @Override
    public IOrganizationUser importUser(UserSpec userSpec) {
        BaseObjectId organizationId = BaseObjectId.from(userSpec.getOrgEntityRef());

        OrgMemberProvider org = createOrgMemberProvider(organizationId);
        IOrganizationUser orgUser = null;
        try {
            orgUser = org.importUser(userSpec);
        } catch (NamingException e) {
            logger.error(e, "Error importing user");
            throw LMException.wrap(e);
        }

        return orgUser;
    }

    @Override
    public IOrganizationGroup importGroup(GroupSpec groupSpec) {
        BaseObjectId organizationId = BaseObjectId.from(groupSpec.getOrgEntityRef());

        OrgMemberProvider org = createOrgMemberProvider(organizationId);
        try {
            return org.importGroup(groupSpec);
        } catch (NamingException e) {
            logger.error(e, "Error importing group");
            throw LMException.wrap(e);
        }
    }

    @Override
    public boolean userExists(BaseObjectId organizationId, String userName) {
        OrgMemberProvider org = createOrgMemberProvider(organizationId);
        return org.getVcloudUser(userName) != null;
    }

    @Override
    public IOrganizationUser findOrgUser(BaseObjectId orgId, BaseObjectId userId) {
        return organizationFactory.getOrganizationMember(orgId, EnumMemberType.User, userId);
    }

    @Override
    public IOrganizationUser findOrgUser(BaseObjectId orgMemberId) {
        return organizationFactory.getOrgUserByOrgMemberId(orgMemberId);
    }

    @Override
    public IOrganizationUser findOrgUser(BaseObjectId orgId, String username) {
        OrgMemberProvider orgMemberProvider = createOrgMemberProvider(orgId);
        OrganizationMember orgUserModel = orgMemberProvider.getOrgUser(username);
        COrganizationMember orgUser = null;
        if (orgUserModel != null) {
            orgUser = new COrganizationMember(EnumMemberType.User);
            orgUser.setModelObject(orgUserModel);
        }

        return orgUser;
    }

    @Override
    public List<IOrganizationUser> findUsersByOrgMemberId(Collection<BaseObjectId>  orgMemberIds) {
        return organizationFactory.getOrgUsersByOrgMemberIds(orgMemberIds);
    }

    @Override
    public List<IOrganizationUser> findOrgUsersByUserId(BaseObjectId orgId, Collection<BaseObjectId>  userIds) {
        return organizationFactory.getOrgUsersByUserId(orgId, userIds);
    }

    @Override
    public User findUserById(BaseObjectId userId) { 
        return identityService.getUser(userId);
    }

    @Override
    public User findUser(BaseObjectId organizationId, String username) {
        OrgMemberProvider org = createOrgMemberProvider(organizationId);
        return org.getVcloudUser(username);
    }

    @Override
    public List<GroupSpec> searchGroups(BaseObjectId orgId, String searchString, boolean appendWildCard) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        List<GroupSpec> groups = null;

        groups = orgProvider.searchGroups(searchString, appendWildCard);

        return groups;
    }

    @Override
    public List<UserSpec> searchUsers(BaseObjectId orgId, String searchString, boolean appendWildCard) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        List<UserSpec> users = null;

        users = orgProvider.searchUsers(searchString, appendWildCard);

        return users;
    }

    @Override
    public void deleteUser(BaseObjectId organizationId, String userName) {
        preventSelfDeleteOrDisable(organizationId, userName);

        OrgMemberProvider orgProvider = createOrgMemberProvider(organizationId);
        orgProvider.removeUser(userName);
    }

    @Override
    public void deleteUser(BaseObjectId orgId, BaseObjectId userId) throws PresentationException {
        preventSelfDeleteOrDisable(orgId, userId);

        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        orgProvider.removeUser(userId);

        // invalidate the registered session incase there's an active login.
        sessionManager.invalidateSessionByUserIdAndOrg(userId, orgId);
    }

    /**
     * Compares against the current context's operating org and user; during admin impersonation
     * that user is the org's hidden system user, not the admin.
     */
    private void preventSelfDeleteOrDisable(BaseObjectId orgId, BaseObjectId userId) {
        SecurityContext secCtx = getSecurityContext();
        if (secCtx.getOrganizationId().equals(orgId) && secCtx.getUserId().equals(userId)) {
            throw new SelfDeleteOrDisableException();
        }
    }

    /**
     * Example: a caller named "Alice" in the same org cannot delete "alice"; for an impersonating
     * admin the context name is the hidden user's name.
     */
    private void preventSelfDeleteOrDisable(BaseObjectId orgId, String username) {
        SecurityContext secCtx = getSecurityContext();
        if (secCtx.getOrganizationId().equals(orgId) && secCtx.getUserName().equalsIgnoreCase(username)) {
            throw new SelfDeleteOrDisableException();
        }
    }

	@Override
	public void ValidateSmtpSettings(
			String email, String smtpServer,
			int port, boolean useAuth, String username,
			String password, String email_prefix, 
			String sEmailFrom, String subject, String body) {

		if (StringUtils.isEmpty(email)){
			throw new LMException("CSecurityManager.3", CSecurityManager.class);
		}

		EmailManager.getInstance().SendEmail(smtpServer, port, email, subject, body,
				sEmailFrom, true, email_prefix, useAuth, username,
				password, EnumEmailerExceptionHandling.ThrowAllExceptions);
	}

    @Override
    public ISysOrganization GetSysOrg() {
        return CSystemOrganization.GetSysOrg();
    }
    
    @Override
    public List<IOrganization> GetOrganizations() {
        return orgDao.getAllOrganizations();
    }

    @Override
    public IOrganization CreateOrganization(OrgSpec spec) {
        String name = spec.getName();
        if (StringUtils.isEmpty(name)) {
            throw new LMException("CSecurityManager.2", CSecurityManager.class);
        }

        // The name check runs before the transaction begins.
        if (organizationFactory.OrgExists(name)) {
            throw new LMDuplicateNameException(COrganization.OBJECT_TYPE, name);
        }

        IJob job = null;
        try {
            // The org has no id yet, so the job's ref uses UNCREATED_RESOURCE_ID until the ref is
            // replaced after commit.
            EntityRef ref = new EntityRef(Constants.UNCREATED_RESOURCE_ID.toString(),
                    "com.vmware.vcloud.entity.org", name);
            job = jobManager.createJob(TaskOperation.JOB_CREATE, ref);

            // Create the org
            ConversationFactory.getConversation().beginTransaction();
            COrganization newOrg;
            try {
                newOrg = new COrganization();
                newOrg.setName(name);
                newOrg.setDisplayName(name); //default both to name. User can update later.
                newOrg.setDescription(StringUtils.EMPTY);
                // A null limit in the spec is stored as 0, the same default the settings getters
                // return for a missing key.
                newOrg.getModelObject().setOpsPerOrgLimit(spec.getOpsPerOrgLimit() != null ? spec.getOpsPerOrgLimit() : 0);
                newOrg.getModelObject().setOpsPerUserLimit(spec.getOpsPerUserLimit() != null ? spec.getOpsPerUserLimit() : 0);
                newOrg.getModelObject().setConsolesPerVmLimit(spec.getConsolesPerVmLimit() != null ? spec.getConsolesPerVmLimit() : 0);
                // Every following step in the transaction uses this id, so insertion has to happen
                // first.
                BaseObjectId orgId = newOrg.Insert();
                // The local member source is registered before the hidden user is created through
                // the same provider path.
                createLocalMemberSource(orgId);
                createHiddenSystemUser(orgId);
                identityProviderService.createDefaultIdentityProvider(orgId); // SAML federation default settings.
                // The keystore generated from the org name becomes the org's federation settings.
                identityProviderService.createOrUpdateFederationSettings(orgId, FederationUtil.generateKeyStore(name));
                ConversationFactory.getConversation().commitTransaction();
            } finally {
                // Runs after a successful commit too, where it does nothing; on failure it undoes
                // all creation steps before the catch marks the job failed.
                ConversationFactory.getConversation().rollBackTransactionIfActive();
            }

            ref = newOrg.getModelObject().createEntityRef();
            job.SetObjectFields(ref);
            job.Success();
            return newOrg;
        } catch (Throwable ex) {
            if (job != null) {
                job.Failure(ex);
            }
            throw LMException.wrap(ex);
        }
    }
    
    /**
     * Creates the org's "system" user with the admin role through createUser, then clears its
     * password with setPassword(null). Its member id is stored under the "SysUserId" config key,
     * and both VM quotas are set to 0 so the account cannot deploy or store VMs. createUser may
     * return null, so this depends on that call succeeding.
     */
    private void createHiddenSystemUser(BaseObjectId orgId) {
        IOrganizationUser sysUser = createUser(orgId, "system", "soon_deleted", Constants.ADMIN_ROLE_ID);

        identityService.setPassword(sysUser.getMemberId(), null);

        ObjectConfigService.getInstance().setConfig(COrganization.class, orgId, "SysUserId",
                sysUser.getMemberId().toString());

        // Do not allow deployment of VMs or storage of VMs in this user account
        sysUser.setDeployedVmQuota(0);
        sysUser.setStoredVmQuota(0);
        orgMemberDao.update(((COrganizationMember) sysUser).getModelObject());
    }

    @Override
    public BaseObjectId getHiddenSystemUser(BaseObjectId organizationId) {
        // generateContext exempts this user from the enabled checks, and buildSecurityContext uses
        // it as the acting user for impersonating admins.
        return organizationFactory.getHiddenSystemUser(organizationId);
    }

    /**
     * Adds a LOCAL member source row for the org, reads it back by id and registers it with a new
     * provider for the org.
     */
    private void createLocalMemberSource(BaseObjectId orgId) throws NamingException {
        MemberSourceDao memberSourceDao = new HibernateMemberSourceDao();
        BaseObjectId memberSouceId = memberSourceDao.add(MemberProviderType.LOCAL, orgId);

        MemberSource source = memberSourceDao.getById(memberSouceId);
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        orgProvider.addOrganizationMemberSource(source);
    }

    /**
     * A new provider is built on every call, bound to the org, this manager and the LDAP manager
     * and given the job manager, so no provider state carries over between calls.
     */
    private OrgMemberProvider createOrgMemberProvider(BaseObjectId orgId) {
        OrgMemberProvider orgMemberProvider = new OrgMemberProvider(orgId, this, ldapManager);
        orgMemberProvider.setJobManager(jobManager);
        return orgMemberProvider;
    }


    @Override
    public IOrganization findOrganization(BaseObjectId organizationID) {
        return orgDao.findOrgById(organizationID);
    }

    @Override
    public IOrganization FindOrganization(String name) {
        return orgDao.findOrgByName(name);
    }

    @Override
	public IOrganization findOrgByName(String name) {
        return orgDao.findOrgByName(name);
	}

    @Override
	public IOrganization findOrg(BaseObjectId orgId) {
        return orgDao.findOrgById(orgId);
	}

    @Override
	public IOrganization findOrg(String name) {
        // Unlike the other name lookups, this one goes through organizationFactory instead of the
        // DAO.
        return organizationFactory.GetOrg(name);
	}

    @Override
    @AuthorizeObjByFirstParam(value = Group.class, rights = EnumRight.GroupDelete)
    public void deleteGroup(BaseObjectId orgId, String groupName) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        orgProvider.removeGroup(groupName);
    }

    @Override
    @AuthorizeObjByFirstParam(value = Group.class, rights = EnumRight.GroupDelete)
    public void deleteGroup(BaseObjectId orgId, BaseObjectId groupId) {
    	// Same as the name overload but removes by group id.
    	OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
    	orgProvider.removeGroup(groupId);
    }

    @Override
    public Group findGroup(BaseObjectId groupId) {
        return identityService.getGroup(groupId);
    }

    @Override
    public Group findGroup(BaseObjectId orgId, String groupName) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        // groupExists uses the same call and tests it for null.
        return orgProvider.getVcloudGroup(groupName);
    }

    @Override
    public boolean groupExists(BaseObjectId orgId, String groupName) {
        OrgMemberProvider orgProvider = createOrgMemberProvider(orgId);
        return orgProvider.getVcloudGroup(groupName) != null;
    }

    @Override
    public boolean isAdminUser(BaseObjectId userId) {
        // Decided by the user DAO from the user id alone, without any org.
        return userDao.isAdminUser(userId);
    }

    @Override
    public List<OrgSpec> getAllOrganizations() {
        return orgDao.getAllOrganizationSpecs();
    }

    @Override
    public List<OrgSpec> getOrganizationsAccessibleByUser(BaseObjectId userId) {
        return orgDao.getOrganizationSpecsAccessibleByUser(userId);
    }

    /**
     * A null role list gives an empty result instead of null.
     */
    protected List<RoleSpec> getAppRoleSpecs(List<Role> roles) {
        List<RoleSpec> roleSpecs = new ArrayList<RoleSpec>();
        if (roles != null) {
            for (Role role : roles) {
                roleSpecs.add(CRole.toRoleSpec(role));
            }
        }
        return roleSpecs;
    }

    @Override
    public List<RoleSpec> getAppRoles() {
        return getAppRoleSpecs(roleDao.getNonAdminAppRoles());
    }

    @Override
    public List<RoleSpec> getAppRoles(BaseObjectId orgId) {
        List<RoleSpec> adminRoles = Collections.singletonList(getRoleSpec(Constants.ADMIN_ROLE_ID));

        if (Constants.SYS_ORG_ID.equals(orgId)) {
            return adminRoles;
        }

        return getAppRoles();
    }

    @Override
    public List<RoleSpec> getSharingRoles() {
        return getAppRoleSpecs(roleDao.getRoles(EnumRoleType.SharingRole));
    }

    @Override
    public RoleSpec getRoleSpec(BaseObjectId roleId) {
        Role roleModel = roleDao.findRoleById(roleId);
        if (roleModel == null) {
            throw new InvalidRoleException(roleId);
        }
        return CRole.toRoleSpec(roleModel);
    }

    @Override
    public IOrganizationGroup findOrgGroup(BaseObjectId orgMemberId) {
        return organizationFactory.getOrgGroupByOrgMemberId(orgMemberId);
    }

    @Override
    public SecurityContext getSecurityContext() {
        SecurityContext securityContext = SecurityContextHolder.getSecurityContext();

        if (securityContext == null) {
            logger.trace("Using a system security context.");
            setSystemSecurityContext();
        }

        return SecurityContextHolder.getSecurityContext();
    }

    @Override
    public void clearSecurityContext() {
        SecurityContextHolder.clearAll();
    }

    @Override
    public void initSecurityContext(BaseObjectId userId, BaseObjectId organizationId, boolean admin) {
        logger.trace("Building security [userid = {0}, organizationId = {1}]", userId, organizationId);
        SecurityContext securityContext = null;
        securityContext = buildSecurityContext(userId, organizationId, admin);
        SecurityContextHolder.setSecurityContext(securityContext);
    }

    @Override
    public void initSecurityContext(UserSession userSession) {
        initSecurityContext(userSession, userSession.getLoginOrganizationId());
    }

    @Override
    public void initSecurityContext(UserSession userSession, BaseObjectId organizationId) {
        boolean loggedInAsAdmin = userSession.getLoginOrganizationId().equals(Constants.SYS_ORG_ID);
        logger.trace("Building security context from session [userid = {0}, organizationId = {1}, loggedIsAsAdmin = {2}]", userSession.getUserId(), organizationId, loggedInAsAdmin);
        SecurityContext securityContext = null;
        securityContext = buildSecurityContext(userSession.getUserId(), organizationId, loggedInAsAdmin);
        securityContext.setLocale(userSession.getLocale());
        SecurityContextHolder.setSecurityContext(securityContext);
        SecurityContextHolder.setSession(userSession);
    }

    @Override
    public void setSystemSecurityContext() {
        initSecurityContext(Constants.SYS_USER_ID, Constants.SYS_ORG_ID, true);
    }

    @Override
    public void setAnonymousContext() {
        SecurityContext securityContext = new AnonymousSecurityContext();
        SecurityContextHolder.setSecurityContext(securityContext);
    }

    @Override
    public void switchOrganizationCurrentContext(BaseObjectId organizationId) {
        UserSession session = SecurityContextHolder.getSession();
        if (session != null) {
            initSecurityContext(session, organizationId);
        } else {
           setAnonymousContext();
        }
    }

    @Override
    public void loadKerberosConfigurations() {
        List<KerberosRealmSpec> configs = kerberosRealmConfigDao.getAllConfigs();
        getKerberosConfigurationManager().clear();
        for (KerberosRealmSpec config: configs) {
            getKerberosConfigurationManager().setRealmConfiguration(config);
        }

        List<KerberosDomainRealmMapping> mappings = kerberosDomainRealmDao.getAllMappings();
        for (KerberosDomainRealmMapping mapping: mappings) {
            getKerberosConfigurationManager().addDomainToRealmMapping(mapping);
        }
    }

    @Override
    public void updateKerberosSettings(List<KerberosDomainRealmMapping> domainRealmMappings, List<KerberosRealmSpec> realmSpecs) {

        for (KerberosRealmSpec spec : realmSpecs) {
            validateKerbRealmSpec(spec);
        }

        for (KerberosDomainRealmMapping mapping : domainRealmMappings) {
            validateKerDomainMapping(mapping);
        }

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            // Mappings are deleted before realms since each mapping row holds a realm model.
            kerberosDomainRealmDao.deleteAll();
            kerberosRealmConfigDao.deleteAll();

            // Insert new Kerberos Realm configurations
            for (KerberosRealmSpec kerberosRealmSpec : realmSpecs) {
                kerberosRealmConfigDao.insertUpdateKerberosConfig(kerberosRealmSpec);
            }

            // Insert new Kerberos Domain Mappings
            for (KerberosDomainRealmMapping mapping : domainRealmMappings) {
                // The realm is read inside the same transaction, so a mapping can refer to a realm
                // inserted just above.
                KerberosRealmConfigModel realmModel = kerberosRealmConfigDao.getModel(mapping.getRealm());
                kerberosDomainRealmDao.insertUpdateMapping(mapping.getDomain(), realmModel);
            }

            conversation.commitTransaction();

            // load both configurations and domain realm mappings after deletion and insertion in db
            loadKerberosConfigurations();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * The realm is checked before the KDC, so a spec missing both reports only the blank realm.
     */
    private void validateKerbRealmSpec(KerberosRealmSpec spec) {
        if (spec.getRealm() == null || StringUtils.isEmpty(spec.getRealm())) {
            throw new BadRequestException(MessageId.KERBEROS_REALM_BLANK);
        } else if (spec.getKdc() == null || StringUtils.isEmpty(spec.getKdc())) {
            throw new BadRequestException(MessageId.KERBEROS_KDC_BLANK);
        }
    }

    /**
     * The domain is checked before the realm, so a mapping missing both reports the blank domain.
     */
    private void validateKerDomainMapping(KerberosDomainRealmMapping mapping) {
        if (mapping.getDomain() == null || StringUtils.isEmpty(mapping.getDomain())) {
            throw new BadRequestException(MessageId.KERBEROS_DOMAIN_BLANK);
        } else if (mapping.getRealm() == null || StringUtils.isEmpty(mapping.getRealm())) {
            throw new BadRequestException(MessageId.KERBEROS_REALM_BLANK);
        }
    }

    @Override
    public KerberosRealmSpec createKerbRealmConfig(String realmName, String kdc) {
        KerberosRealmSpec config = new KerberosRealmSpec();

        config.setRealm(realmName);
        config.setKdc(kdc);
        getKerberosConfigurationManager().setRealmConfiguration(config);
        kerberosRealmConfigDao.insertUpdateKerberosConfig(config);
        return kerberosRealmConfigDao.getConfig(realmName);
    }

    @Override
    public void deleteKerbRealmConfig(String realmName) {
        kerberosRealmConfigDao.deleteConfig(realmName);
        getKerberosConfigurationManager().deleteRealmConfiguration(realmName);
    }

    @Override
    public String getKerbRealmConfig(String realmName) {
        KerberosRealmConfiguration config = getKerberosConfigurationManager().getRealmConfiguration(realmName);
        if (config == null) {
            return null;
        }
        return config.getKdcList().get(0);
    }

    @Override
    public List<KerberosRealmSpec> getAllKerbRealms() {
        // Unlike getKerbRealmConfig this reads the database rows.
        return kerberosRealmConfigDao.getAllConfigs();
    }

    @Override
    public String getKerbDomainRealmMapping(String domain) {
        // Answered from the in-memory manager; getAllKerbDomains reads the database instead.
        return getKerberosConfigurationManager().getDomainToRealmMapping(domain);
    }

    @Override
    public List<KerberosDomainRealmMapping> getAllKerbDomains() {
        return kerberosDomainRealmDao.getAllMappings();
    }

    @Override
    public KerberosDomainRealmMapping createKerbDomainRealmMapping(String domain, String realm) {
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        KerberosDomainRealmMapping mapping = null;
        try {
            KerberosRealmConfigModel realmModel = kerberosRealmConfigDao.getModel(realm);
            kerberosDomainRealmDao.insertUpdateMapping(domain, realmModel);
            getKerberosConfigurationManager().addDomainToRealmMapping(domain, realm);

            conversation.commitTransaction();

            mapping = kerberosDomainRealmDao.getMapping(domain);
        } finally {
            conversation.rollBackTransactionIfActive();
        }
        return mapping;
    }

    @Override
    public void deleteKerbDomainRealmMapping(String domain) {
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            kerberosDomainRealmDao.deleteMapping(domain);
            getKerberosConfigurationManager().deleteDomainToRealmMapping(domain);
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }        
    }

    @Override
    public void editKerbDomainRealmMapping(String domain, String realm) {
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            kerberosDomainRealmDao.deleteMapping(domain);
            getKerberosConfigurationManager().deleteDomainToRealmMapping(domain);
            KerberosRealmConfigModel realmModel = kerberosRealmConfigDao.getModel(realm);
            kerberosDomainRealmDao.insertUpdateMapping(domain, realmModel);

            getKerberosConfigurationManager().addDomainToRealmMapping(domain, realm);
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    @Required
    public void setSecurityContextCache(Cache securityContextCache) {
        this.securityContextCache = securityContextCache;
    }

    @Required
    public void setTrustStoreCache(Cache trustStoreCache) {
        this.trustStoreCache = trustStoreCache;
    }

    @Override
    public List<UserSpec> getUsersByGroup(BaseObjectId groupOrgMemberId) {
        IOrganizationGroup group = findOrgGroup(groupOrgMemberId);
        OrgMemberProvider orgMemberProvider = createOrgMemberProvider(group.getOrganizationId());
        List<OrganizationMember> groupUsers = orgMemberProvider.getOrgGroupUsers(group.getOrganizationMemberId());
        List<UserSpec> userSpecs = new ArrayList<UserSpec>();
        for (OrganizationMember orgUser : groupUsers) {
            try {
                userSpecs.add(convertToUserSpec(orgUser));
            } catch (Exception ex) {
                logger.debug(ex, "The user may not exist any more.");
            }
        }
        return userSpecs;
    }

    /**
     * Wraps the raw member row as a User-type COrganizationMember and converts it; the assert runs
     * only with assertions enabled.
     */
    public UserSpec convertToUserSpec(OrganizationMember orgUser) {
        assert OrgMemberProvider.isUser(orgUser);
        COrganizationMember user = new COrganizationMember(EnumMemberType.User);
        user.setModelObject(orgUser);
        return convertToUserSpec(user);
    }

    @Override
    public UserSpec convertToUserSpec(IOrganizationUser orgUser) {
        BaseObjectId orgMemberId = orgUser.getOrganizationMemberId();

        User user = identityService.getUser(orgUser.getMemberId());
        EntityRef userRef = new EntityRef(orgMemberId.toString(), "com.vmware.vcloud.entity.user".toString(), user.getUsername());

        UserSpec spec = new UserSpec();
        spec.setSelf(userRef);
        spec.setName(user.getUsername());
        spec.setFullname(user.getFullname());
        spec.setEmail(user.getEmail());

        if (user.getPhone() != null) {
            user.setPhone(user.getPhone());
        }
        spec.setPhoneNumber(user.getPhone());

        if (user.getIm() != null) {
            spec.setIm(user.getIm());
        }

        spec.setDescription(orgUser.getDescription());
        spec.setExternal(user.isExternal());
        spec.setNameInSource(user.getNameInSource());

        spec.setEnabled(orgUser.getIsEnabled());
        spec.setLocked(orgUser.getIsLocked());

        spec.setAlertEnabled(user.isEnableAlerts());
        spec.setAlertEmail(user.getAlertEmail());
        spec.setAlertEmailPrefix(user.getSubjectPrefix());

        spec.setDefaultCached(user.isIsDefaultCached());
        spec.setInSync(orgUser.isInSync());
        spec.setProviderType(user.getProviderType());

        // Calls GetOrg on the member to get the org name for this ref.
        EntityRef orgEntityRef = new EntityRef(orgUser.getOrganizationId().toString(),
                "com.vmware.vcloud.entity.org", orgUser.GetOrg().getName());
        spec.setOrgEntityRef(orgEntityRef);

        IRole role = orgUser.GetRole();
        EntityRef roleRef = null;
        // No role on the membership means the role is inherited, and the role ref stays null.
        if (role == null) {
            spec.setRoleInherited(true);
        } else {
            roleRef = new EntityRef(role.getRoleID().toString(), "com.vmware.vcloud.entity.role", role.getName());
            spec.setRoleInherited(false);
        }
        spec.setRoleEntityRef(roleRef);

        spec.setDeployedVMQuota(orgUser.getDeployedVmQuota());
        spec.setStoredVMQuota(orgUser.getStoredVmQuota());
        return spec;
    }

    @Override
    public List<GroupSpec> getGroupsByUser(BaseObjectId orgMemberId) {
        IOrganizationMember orgMember = orgMemberDao.getOrganizationMemberByOrgMemberId(orgMemberId);
        OrgMemberProvider orgMemberProvider = createOrgMemberProvider(orgMember.getOrganizationId());
        return orgMemberProvider.getUserGroups(orgMemberId);
    }
    
    @Override
	public OrgMemberProvider getOrgMemberProvider(BaseObjectId orgId) {
		return createOrgMemberProvider(orgId);
	}

    @Override
    public Date getSessionStartTime(String sessionId) {
        return sessionManager.getSessionStartTime(sessionId);
    }
    
    @Override
    public OrgSettings getOrgSettings(EntityRef orgRef) {
        OrgSettings orgSettings = new OrgSettings();
        orgSettings.setOrgRef(orgRef);

        // get general def settings
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        ObjectConfigService objConfig = ObjectConfigService.getInstance();

        Map<String, String> configs = objConfig.getAllObjectConfigSettingsAsMap(COrganization.class, orgId);

        // get org settings
        orgSettings.setGeneralDefSettings(getOrgGeneralSettings(configs));
        orgSettings.setOperationLimitsSettings(getOrgOperationLimitsSettings(configs));
        orgSettings.setGuestPersonalizationSettings(getOrgGuestPersonalizationSettings(configs));
        orgSettings.setResourceCleanupSettings(getOrgResourceCleanupSettings(configs));

        SecurityContext context = getSecurityContext();
        if (context.getOperations().contains(Operation.ORGANIZATION_VIEW)) {
            orgSettings.setLdapSettings(ldapManager.getOrgLdapSetting(orgRef));
            orgSettings.setEmailSettings(EmailManager.getInstance().getEmailSettings(BaseObjectId.from(orgRef)));
            orgSettings.setPasswordPolicySettings(getOrgPasswordPolicySettings(orgRef));
       	}

        Organization org = orgDao.get(BaseObjectId.from(orgRef));
        if (org != null) {
            orgSettings.setPublishCatalogAllowed(org.isPublishAllowed());
            orgSettings.setPublishLibraryExternalAllowed(org.isPublishExternalAllowed());
            orgSettings.setAllowLibrarySubscriptions(org.isAllowLibrarySubscriptions());
        }

        return orgSettings;
    }

    @Override
    public void updateOrgSettings(OrgSettings orgSettings) {
        // update org general settings
        EntityRef orgRef = orgSettings.getOrgRef();
        updateOrgGeneralSettings(orgRef, orgSettings.getGeneralDefSettings());
        updateOrgOperationLimitsSettings(orgRef, orgSettings.getOperationLimitsSettings());

        // For a custom LDAP setting, fields left null (certificate, keystore, keystore password,
        // SSPI keytab and SPN) keep their previously stored values.
        OrgLdapSetting orgLdapSetting = orgSettings.getLdapSettings();
        // Merging applies only in CUSTOM mode and only when both the new and stored specs exist;
        // an empty value, unlike null, replaces the stored one, and other modes are saved as
        // given.
        if (orgLdapSetting != null) {
            if(OrgLdapMode.CUSTOM.equals(orgLdapSetting.getLdapMode())) {
                LdapSpec ldapSpec = orgLdapSetting.getLdapSpec();

                OrgLdapSetting oldOrgLdapSetting = ldapManager.getOrgLdapSetting(orgRef);
                LdapSpec oldLdapSpec = oldOrgLdapSetting.getLdapSpec();

                if (ldapSpec != null && oldLdapSpec != null) {
                    if (ldapSpec.getSslCertificate() == null) {
                        ldapSpec.setSslCertificate(oldLdapSpec.getSslCertificate());
                    }
                    if (ldapSpec.getKeystore() == null) {
                        ldapSpec.setKeystore(oldLdapSpec.getKeystore());
                    }
                    if (ldapSpec.getKeystorePassword() == null) {
                        ldapSpec.setKeystorePassword(oldLdapSpec.getKeystorePassword());
                    }
                    if (ldapSpec.getSspiKeytab() == null) {
                        ldapSpec.setSspiKeytab(oldLdapSpec.getSspiKeytab());
                    }
                    if (ldapSpec.getSspiSpn() == null) {
                        ldapSpec.setSspiSpn(oldLdapSpec.getSspiSpn());
                    }
                }
            }
            ldapManager.updateOrgLdapSetting(orgRef, orgLdapSetting);
        }

        updateOrgResourceCleanupSettings(orgRef, orgSettings.getResourceCleanupSettings());
        
        // update org guest personalization settings
        updateOrgGuestPersonalizationSettings(orgRef, orgSettings.getGuestPersonalizationSettings());

        // update lockout settings
        updateOrgPasswordPolicySettings(orgRef, orgSettings.getPasswordPolicySettings());

        // update email settings
        EmailManager.getInstance().updateEmailSettings(BaseObjectId.from(orgRef), orgSettings.getEmailSettings());

        // Loaded after updateOrgGeneralSettings and updateOrgOperationLimitsSettings have saved
        // the entity, so this copy already holds their changes.
        Organization org = orgDao.get(BaseObjectId.from(orgRef));
        if (org != null) {
            // update org entity
            if (getSecurityContext().isAdmin()) {
                if (org.isPublishAllowed() != orgSettings.isPublishCatalogAllowed()) {
                    org.setPublishAllowed(orgSettings.isPublishCatalogAllowed());
                }

                if (org.isPublishExternalAllowed() != orgSettings.isPublishLibraryExternalAllowed()) {
                    org.setPublishExternalAllowed(orgSettings.isPublishLibraryExternalAllowed());
                }

                if (org.isAllowLibrarySubscriptions() != orgSettings.isAllowLibrarySubscriptions()) {
                    org.setAllowLibrarySubscriptions(orgSettings.isAllowLibrarySubscriptions());
                }

                // clear out cached admin contexts so the system context won't be stale
                clearAllAdminContexts(getSecurityContext().getUserId());
            }

            orgDao.update(org);
        }
    }

    @Override
    public void updateFederationSettings(OrgFederationSettings settings) {
        if (settings != null) {
            EntityRef orgRef = settings.getOrgRef();
            BaseObjectId orgId = BaseObjectId.from(orgRef);
            Conversation conversation = ConversationFactory.getConversation();

            conversation.beginTransaction();
            try {
                if (settings.getSamlIdentityProviderSettings() != null && settings.isEnabled()) {
                    // The system org's metadata supplied in the request is replaced by the
                    // metadata read from the service manager before saving.
                    if (Constants.SYS_ORG_ID.equals(orgId)) {
                        // The system org uses the vSphere metadata.
                        String metadata = BeanProvider.getInstance().getVsphereServiceManager().getVsphereMetadata();
                        settings.getSamlIdentityProviderSettings().setMetadata(metadata);
                    }

                    // Saving SAML settings is only valid if federation is enabled.
                    identityProviderService.updateSamlIdentityProvider(orgId, settings.getSamlIdentityProviderSettings());

                    // must clear out the system context cache if holding a system context
                    if (getSecurityContext().isAdmin()) {
                        clearAllAdminContexts(getSecurityContext().getLoginUserId());
                    }
                }

                identityProviderService.setSamlIdentityProviderEnabled(orgId, settings.isEnabled());
                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }

            // force invalidation of cache after enabling / disabling federation
            invalidateSecurityCacheForLoginUser();
        }
    }

    /**
     * Each value is converted from its config string, with 0 for the delay and both quotas and
     * false for the boot sequence flag when a key is missing.
     */
    private OrgGeneralSettings getOrgGeneralSettings(Map<String, String> configs) {
        OrgGeneralSettings orgGeneralSettings = new OrgGeneralSettings();

        // a missing key yields the default value
        orgGeneralSettings.setDelayAfterPowerOnSeconds(ObjectConfigService.convertConfigValue(configs.get(ORG_GENERAL_SETTINGS_DELAY_AFTER_POWER_ON), 0));

        orgGeneralSettings.setDeployedVmQuota(ObjectConfigService.convertConfigValue(configs.get(ORG_GENERAL_SETTINGS_DEPLOYED_QUOTA), 0));
        orgGeneralSettings.setStoredVmQuota(ObjectConfigService.convertConfigValue(configs.get(ORG_GENERAL_SETTINGS_STORED_QUOTA), 0));

        orgGeneralSettings.setUseServerBootSequence(ObjectConfigService.convertConfigValue(configs.get(ORG_GENERAL_SETTINGS_USE_SERVER_BOOT_SEQUENCE), false));
        return orgGeneralSettings;
    }

    /**
     * A missing key gives 0 for each of the three limits.
     */
    private OrgOperationLimitsSettings getOrgOperationLimitsSettings(Map<String, String> configs) {
        OrgOperationLimitsSettings operationLimitsSettings = new OrgOperationLimitsSettings();

        // Get limits per users.
        operationLimitsSettings.setOpsPerUserLimit(ObjectConfigService.convertConfigValue(configs.get(OPS_PER_USER_LIMIT), 0));
        operationLimitsSettings.setOpsPerOrgLimit(ObjectConfigService.convertConfigValue(configs.get(OPS_PER_ORG_LIMIT), 0));
        operationLimitsSettings.setConsolesPerVmLimit(ObjectConfigService.convertConfigValue(configs.get(CONSOLES_PER_VM_LIMIT), 0));

        return operationLimitsSettings;
    }

    /**
     * A null section does nothing. The quotas go into the org entity's default quota fields and
     * into the config map; config values are written even when no org entity is found.
     */
    private void updateOrgGeneralSettings(EntityRef orgRef, OrgGeneralSettings orgGeneralSettings) {
        if (orgGeneralSettings != null) {
            BaseObjectId orgId = BaseObjectId.from(orgRef);
            Organization org = orgDao.get(orgId);
            if (org != null) {
                org.setDefDeployedVmQuota(orgGeneralSettings.getDeployedVmQuota());
                org.setDefStoredVmQuota(orgGeneralSettings.getStoredVmQuota());
                orgDao.update(org);
            }

            ObjectConfigService objConfig = ObjectConfigService.getInstance();
            objConfig.setConfig(orgId, COrganization.class, ORG_GENERAL_SETTINGS_USE_SERVER_BOOT_SEQUENCE, orgGeneralSettings.isUseServerBootSequence());
            objConfig.setConfig(orgId, COrganization.class, ORG_GENERAL_SETTINGS_DELAY_AFTER_POWER_ON, orgGeneralSettings.getDelayAfterPowerOnSeconds());

            objConfig.setConfig(orgId, COrganization.class, ORG_GENERAL_SETTINGS_DEPLOYED_QUOTA, orgGeneralSettings.getDeployedVmQuota());
            objConfig.setConfig(orgId, COrganization.class, ORG_GENERAL_SETTINGS_STORED_QUOTA, orgGeneralSettings.getStoredVmQuota());
        }
    }

    /**
     * Mirrors the limits into the org entity when it exists and always into the config map, so
     * getOrgOperationLimitsSettings reads the same values back.
     */
    private void updateOrgOperationLimitsSettings(EntityRef orgRef, OrgOperationLimitsSettings operationLimitsSettings) {
        if (operationLimitsSettings == null) {
            return;
        }
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        Organization org = orgDao.get(orgId);
        if (org != null) {
            org.setOpsPerOrgLimit(operationLimitsSettings.getOpsPerOrgLimit());
            org.setOpsPerUserLimit(operationLimitsSettings.getOpsPerUserLimit());
            org.setConsolesPerVmLimit(operationLimitsSettings.getConsolesPerVmLimit());
            orgDao.update(org);
        }
        
        ObjectConfigService objConfig = ObjectConfigService.getInstance();
        objConfig.setConfig(orgId, COrganization.class, OPS_PER_ORG_LIMIT,
                operationLimitsSettings.getOpsPerOrgLimit());
        objConfig.setConfig(orgId, COrganization.class, OPS_PER_USER_LIMIT,
                operationLimitsSettings.getOpsPerUserLimit());
        
        objConfig.setConfig(orgId, COrganization.class, CONSOLES_PER_VM_LIMIT,
                operationLimitsSettings.getConsolesPerVmLimit());
        
    }

    /**
     * Text fields default to an empty string and the inherit flag to false. The password is
     * decrypted only when its key is present; without it the result is an empty string and nothing
     * is decrypted.
     */
    protected OrgGuestPersonalizationSettings getOrgGuestPersonalizationSettings(Map<String, String> configs) {
        OrgGuestPersonalizationSettings orgGuestPersonalizationSettings = new OrgGuestPersonalizationSettings();

        orgGuestPersonalizationSettings.setDomainName(ObjectConfigService.convertConfigValue(configs.get(ORG_GP_DOMAIN_NAME), ""));
        orgGuestPersonalizationSettings.setDomainUsername(ObjectConfigService.convertConfigValue(configs.get(ORG_GP_DOMAIN_USER_NAME), ""));

        String domainPassword = "";
        if (configs.containsKey(ORG_GP_DOMAIN_USER_PASSWORD)) {
            domainPassword = decrypt(configs.get(ORG_GP_DOMAIN_USER_PASSWORD));
        }
        orgGuestPersonalizationSettings.setDomainPassword(domainPassword);

        orgGuestPersonalizationSettings.setMachineObjectOU(ObjectConfigService.convertConfigValue(configs.get(ORG_GP_DOMAIN_MACHINEOBJECTOU), ""));
        orgGuestPersonalizationSettings.setAllowDomainSettingsForUsers(ObjectConfigService.convertConfigValue(configs.get(ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS), false));

        return orgGuestPersonalizationSettings;
    }    
    
    /**
     * A null section does nothing. A null password is stored as null without encryption; any other
     * value, including an empty one, is encrypted before it is written.
     */
    protected void updateOrgGuestPersonalizationSettings(EntityRef orgRef, OrgGuestPersonalizationSettings orgGuestPersonalizationSettings) {
        if (orgGuestPersonalizationSettings != null) {
            BaseObjectId orgId = BaseObjectId.from(orgRef);
            ObjectConfigService objConfig = getObjectConfigService();
            objConfig.setConfig(orgId, COrganization.class, ORG_GP_DOMAIN_NAME, orgGuestPersonalizationSettings.getDomainName());
            objConfig.setConfig(orgId, COrganization.class, ORG_GP_DOMAIN_USER_NAME, orgGuestPersonalizationSettings.getDomainUsername());
            String domainPassword = orgGuestPersonalizationSettings.getDomainPassword();
            if (domainPassword != null) {
                domainPassword = encrypt(domainPassword);
            }
            objConfig.setConfig(orgId, COrganization.class, ORG_GP_DOMAIN_USER_PASSWORD, domainPassword);
            objConfig.setConfig(orgId, COrganization.class, ORG_GP_DOMAIN_MACHINEOBJECTOU, orgGuestPersonalizationSettings.getMachineObjectOU());
            objConfig.setConfig(orgId, COrganization.class, ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS, orgGuestPersonalizationSettings.isAllowDomainSettingsForUsers());
        }
    }

    /**
     * Encrypts a password value.
     *
     * @param password The password value to encrypt; null is treated as an empty string.
     * @return The encrypted password value.
     */
    private static String encrypt(String password) {
        password = password != null ? password : "";
        return EncryptionManager.getDefaultEncrypter().Encrypt(password);
    }

    /**
     * Decrypts an encoded password value.
     *
     * @param password The password value to decrypt.
     * @return The decrypted password.
     */
    private String decrypt(String password) {
        return EncryptionManager.getDefaultEncrypter().Decrypt(password);
    }

    @Override
    public OrgPasswordPolicySettings getOrgPasswordPolicySettings(EntityRef orgRef) {
        BaseObjectId orgId = BaseObjectId.from(orgRef);
        ObjectConfigService objConfig = ObjectConfigService.getInstance();

        OrgPasswordPolicySettings passwordPolicySettings = new OrgPasswordPolicySettings();
        SystemPasswordPolicySettings defaultSettings = getSystemPasswordPolicySettings();

        passwordPolicySettings.setAccountLockoutEnabled(objConfig.getConfig(COrganization.class, orgId, ORG_ACCOUNT_LOCKOUT_ENABLED, defaultSettings.isAccountLockoutEnabled()));
        passwordPolicySettings.setAccountLockoutIntervalMinutes(objConfig.getConfig(COrganization.class, orgId, ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES, defaultSettings.getAccountLockoutIntervalMinutes()));
        passwordPolicySettings.setInvalidLoginsBeforeLockout(objConfig.getConfig(COrganization.class, orgId, ORG_INVALID_LOGINS_BEFORE_LOCKOUT, defaultSettings.getInvalidLoginsBeforeLockout()));

        return passwordPolicySettings;
    }

    @Override
    public SystemPasswordPolicySettings getSystemPasswordPolicySettings() {
        SystemPasswordPolicySettings passwordSettings = new SystemPasswordPolicySettings();
        passwordSettings.setAccountLockoutEnabled(DbConfig.PasswordPolicy.GetAccountLockoutEnabled());
        passwordSettings.setInvalidLoginsBeforeLockout(DbConfig.PasswordPolicy.GetInvalidLoginsBeforeLockout());
        passwordSettings.setAccountLockoutIntervalMinutes(DbConfig.PasswordPolicy.GetAccountLockoutIntervalMinutes());
        passwordSettings.setAdminAccountCanLockout(DbConfig.PasswordPolicy.GetAdminAccountCanLockout());
        return passwordSettings;
    }

	/**
	 * A null section does nothing; otherwise the three lockout values are stored as given.
	 */
	private void updateOrgPasswordPolicySettings(EntityRef orgRef, OrgPasswordPolicySettings passwordPolicySettings){
		if (passwordPolicySettings != null) {
			BaseObjectId orgId = BaseObjectId.from(orgRef);
            ObjectConfigService objConfig = ObjectConfigService.getInstance();

            objConfig.setConfig(orgId, COrganization.class, ORG_ACCOUNT_LOCKOUT_ENABLED, passwordPolicySettings.isAccountLockoutEnabled());
            objConfig.setConfig(orgId, COrganization.class, ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES, passwordPolicySettings.getAccountLockoutIntervalMinutes());
            objConfig.setConfig(orgId, COrganization.class, ORG_INVALID_LOGINS_BEFORE_LOCKOUT, passwordPolicySettings.getInvalidLoginsBeforeLockout());
		}
	}

    @Override
    public OrgResourceCleanupSettings getOrgResourceCleanupSettings(EntityRef orgRef) {
        Map<String, String> configs = ObjectConfigService.getInstance().getAllObjectConfigSettingsAsMap(COrganization.class, BaseObjectId.from(orgRef));
        return getOrgResourceCleanupSettings(configs);
    }

    /**
     * Flags default to true, the vApp deployment lease to 604800 seconds and both storage leases
     * to 2592000 seconds; the template lease has only a storage value.
     */
    private OrgResourceCleanupSettings getOrgResourceCleanupSettings(Map<String, String> configs) {
        OrgResourceCleanupSettings orgResourceCleanupSettings = new OrgResourceCleanupSettings();

        orgResourceCleanupSettings.setVappFlagDeletion(ObjectConfigService.convertConfigValue(configs.get(ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_FLAG_DELETION), true));
        orgResourceCleanupSettings.setVappTemplateFlagDeletion(ObjectConfigService.convertConfigValue(configs.get(ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_FLAG_DELETION), true));

        LeaseSettings maxVAppLeaseSettings = new LeaseSettings();
        maxVAppLeaseSettings.setDeploymentLeaseSeconds(ObjectConfigService.convertConfigValue(configs.get(ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_DEPLOYMENT_LEASE_SECONDS), DEFAULT_ORG_DEPLOYMENT_LEASE_SECONDS));
        maxVAppLeaseSettings.setStorageLeaseSeconds(ObjectConfigService.convertConfigValue(configs.get(ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_STORAGE_LEASE_SECONDS), DEFAULT_ORG_STORAGE_LEASE_SECONDS));
        orgResourceCleanupSettings.setMaxVAppLeaseSettings(maxVAppLeaseSettings);

        LeaseSettings maxVAppTemplateLeaseSettings = new LeaseSettings();
        maxVAppTemplateLeaseSettings.setStorageLeaseSeconds(ObjectConfigService.convertConfigValue(configs.get(ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_STORAGE_LEASE_SECONDS), DEFAULT_ORG_STORAGE_LEASE_SECONDS));
        orgResourceCleanupSettings.setMaxVAppTemplateLeaseSettings(maxVAppTemplateLeaseSettings);

        return orgResourceCleanupSettings;
    }

    /**
     * A null section does nothing. Both deletion flags are always written; a null lease block
     * leaves its stored lease seconds unchanged.
     */
    private void updateOrgResourceCleanupSettings(EntityRef orgRef, OrgResourceCleanupSettings orgResourceCleanupSettings) {
        if (orgResourceCleanupSettings != null) {
            BaseObjectId orgId = BaseObjectId.from(orgRef);
            ObjectConfigService objConfig = ObjectConfigService.getInstance();

            objConfig.setConfig(orgId, COrganization.class, ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_FLAG_DELETION, orgResourceCleanupSettings.isVappFlagDeletion());
            objConfig.setConfig(orgId, COrganization.class, ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_FLAG_DELETION, orgResourceCleanupSettings.isVappTemplateFlagDeletion());

            LeaseSettings maxVAppLease = orgResourceCleanupSettings.getMaxVAppLeaseSettings();
            if (maxVAppLease != null) {
                objConfig.setConfig(orgId, COrganization.class, ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_DEPLOYMENT_LEASE_SECONDS, maxVAppLease.getDeploymentLeaseSeconds());
                objConfig.setConfig(orgId, COrganization.class, ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_STORAGE_LEASE_SECONDS, maxVAppLease.getStorageLeaseSeconds());
            }

            LeaseSettings maxVAppTemplateLease = orgResourceCleanupSettings.getMaxVAppTemplateLeaseSettings();
            if (maxVAppTemplateLease != null) {
                objConfig.setConfig(orgId, COrganization.class, ORG_RESOURCE_CLEANUP_SETTINGS_VAPP_TEMPLATE_STORAGE_LEASE_SECONDS, maxVAppTemplateLease.getStorageLeaseSeconds());
            }
        }
    }

    @Override
    public UserPreferenceSettings getUserPreferenceSettings(BaseObjectId userId, BaseObjectId orgId) {
        OrganizationMember orgUser = new HibernateOrganizationMemberDao().getOrganizationUser(orgId, userId);
        BaseObjectId orgMemberId = orgUser.getOrgMemberId();
        OrganizationUserPreference orgUserPreference = new HibernateOrganizationUserPreferenceDao().getOrganizationUserPreferenceByOrgUserId(orgMemberId);
        return convertToPreferenceSettings(orgUserPreference, orgMemberId);
    }

    /**
     * @param orgUserPreference : may be null, use default settings instead.
     */
    private UserPreferenceSettings convertToPreferenceSettings(OrganizationUserPreference orgUserPreference, BaseObjectId orgUserId) {
        UserPreferenceSettings settings = new UserPreferenceSettings();

        settings.setOrgUserId(orgUserId.toString());
        if (orgUserPreference != null) {
            settings.setStartPage(orgUserPreference.getStartPage());
            settings.setNumberOfItems(orgUserPreference.getNumberOfItems());
            settings.setStorageLeaseAlertTime(orgUserPreference.getStorageLeaseAlertTime());
            settings.setDeploymentLeaseAlertTime(orgUserPreference.getDeploymentLeaseAlertTime());
        } else {
            settings.setStartPage(0);
            settings.setNumberOfItems(10);
            settings.setDeploymentLeaseAlertTime(60 * 60 * 2);
        }
        return settings;
    }

    @Override
    public TrustStore getVcTruststore() {
        TruststoreModel model = truststoreDao.getByTag(TrustStoreTag.VSPHERE);
        if (model != null) {
            String decryptedPassword;
            if (StringUtils.isEmpty(model.getPassword())) {
                decryptedPassword = null;
            } else {
                decryptedPassword = EncryptionManager.getDefaultEncrypter().Decrypt(model.getPassword());
            }
            return new TrustStore(model.getKeyStore(), model.getKeyStoreType(), decryptedPassword, TrustStoreTag.VSPHERE);
        }
        return new TrustStore(null, null, null, TrustStoreTag.VSPHERE);
    }

    @Override
    public void updateVcTruststore(TrustStore store, boolean enabled) {
        try {
            // Attempt to load the given keystore to ensure it's valid
            store.getLoadedKeyStore();
        } catch (Exception ex) {
            throw LMException.wrap(ex);
        }

        TruststoreModel storeModel = truststoreDao.getByTag(TrustStoreTag.VSPHERE);
        if (storeModel == null) {
            storeModel = new TruststoreModel();
        }
        storeModel.setKeyStore(store.getKeyStore());
        storeModel.setKeyStoreType(store.getKeyStoreType());
        String encryptedPassword;
        if (StringUtils.isEmpty(store.getPassword())) {
            encryptedPassword = null;
        } else {
            encryptedPassword = EncryptionManager.getDefaultEncrypter().Encrypt(store.getPassword());
        }
        storeModel.setPassword(encryptedPassword);
        storeModel.setTag(store.getTag());
        truststoreDao.insertOrUpdate(storeModel);

        // store truststore in cache
        if (trustStoreCache.get(storeModel.getTruststoreId()) != null) {
            trustStoreCache.remove(storeModel.getTruststoreId());
        }
        trustStoreCache.put(new Element(storeModel.getTruststoreId(), TrustStoreTag.VSPHERE.toString()));

        trustManagerConfigurationService.updateStore(store, enabled);
    }

	@Override
	public void resetLockoutUsers() {
        Map<BaseObjectId, List<OrganizationMember>> orgUserMap = orgMemberDao.resetAllLockoutOrgUsers();

		// unlock users in the target organization.
		if (orgUserMap != null && orgUserMap.size() > 0) {
			for(BaseObjectId orgId : orgUserMap.keySet()) {
				OrgMemberProvider provider = createOrgMemberProvider(orgId);
                provider.userLockExpired(orgUserMap.get(orgId), true);
			}
		}
	}

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }
    
    @Override
    public SecurityContext getImpersonatedSecuritycontext(BaseObjectId userId, BaseObjectId organizationId) {
        
        if (!isImpersonationAllowed()) {
            return null;
        } else {
            return buildSecurityContext(userId, organizationId, false);
        }
        
    }
    
    /**
     * Follows the current context's admin flag; with no context installed, getSecurityContext
     * first installs the system context, which is requested with the admin flag set.
     */
    private boolean isImpersonationAllowed(){
        
        if (getSecurityContext().isAdmin()) {
            return true;
        } else {
            return false;
        }
        
    }
}
