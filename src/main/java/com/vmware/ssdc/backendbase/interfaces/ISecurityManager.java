package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.backendbase.usermanagement.OrgMemberProvider;
import com.vmware.ssdc.util.crypto.TrustStore;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.OrgFederationSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgResourceCleanupSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserPreferenceSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.api.presentation.entity.system.SystemPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.service.PresentationException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Entry point for login, users, groups, organizations, Kerberos settings, tokens and the current
 * security context.
 */
public interface ISecurityManager {
   // Organization setting keys
   public static final String ORG_GP_DOMAIN_NAME = "ORG_GP_DOMAIN_NAME";
   /**
    * Org setting keys; each string value equals its constant name.
    */
   public static final String ORG_GP_DOMAIN_USER_NAME = "ORG_GP_DOMAIN_USER_NAME";
   public static final String ORG_GP_DOMAIN_USER_PASSWORD = "ORG_GP_DOMAIN_USER_PASSWORD";
   public static final String ORG_GP_DOMAIN_MACHINEOBJECTOU = "ORG_GP_DOMAIN_MACHINEOBJECTOU";
   public static final String ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS = "ORG_GP_ALLOW_INHERIT_DOMAIN_SETTINGS";
   public static final String ORG_ACCOUNT_LOCKOUT_ENABLED = "ORG_ACCOUNT_LOCKOUT_ENABLED";
   /**
    * The key name gives the interval in minutes.
    */
   public static final String ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES = "ORG_ACCOUNT_LOCKOUT_INTERVAL_MINUTES";
   public static final String ORG_INVALID_LOGINS_BEFORE_LOCKOUT = "ORG_INVALID_LOGINS_BEFORE_LOCKOUT";

   /**
    * Gets an org entity reference for the corresponding org id
    * @param orgId
    * @return EntityReference
    */
   EntityRef getOrgEntityRef(BaseObjectId orgId);

   /**
    * Login by org name. Other forms take an org id, PEM certificate bytes, a SAML user spec or a
    * token. All take the client IP; only token login has no session id.
    */
   public UserSession login(String username, String password, String orgName, String clientIpAddress,
                            String sessionId, Locale locale);

   /**
    * SAML login takes the user as a UserSpec and group names as strings; no password.
    */
   UserSession loginWithSaml(BaseObjectId orgId, UserSpec userSpec, List<String> groups,
                             String clientIpAddress, String sessionId, Locale locale);

   /**
    * Same as the name-based login, but the organization is given by id.
    */
   public UserSession login(BaseObjectId orgId, String username, String password, String clientIpAddress,
                            String sessionId, Locale locale);

   // Logs in with a PEM encoded certificate.
   public UserSession login(BaseObjectId orgId, byte[] certificateInPEM,
                            String clientIpAddress, String sessionId, Locale locale);

   /**
    * Creates a new user in the specified organization.
    *
    * @param orgId    Organization ID.
    * @param username User name.
    * @param password User password.
    * @param roleId   Role ID.
    * @return User object created.
    */
   public IOrganizationUser createUser(BaseObjectId orgId, String username, String password, BaseObjectId roleId);

   /**
    * Creates a new user in the specified organization.
    *
    * @param orgId    Organization ID.
    * @param userSpec UserSpec object
    * @param password User password.
    * @return User object created.
    */
   IOrganizationUser createUser(BaseObjectId orgId, UserSpec userSpec, String password);

   /**
    * Finds user base on user ID.
    *
    * @param userId User ID.
    * @return User object matching the user ID.
    */
   public User findUserById(BaseObjectId userId);

   /**
    * Finds user base on user name in the given organization.
    *
    * @param orgId    Organization ID.
    * @param userName User name.
    * @return User object matching the user name.
    */
   public User findUser(BaseObjectId orgId, String userName);

   /**
    * Three lookups: by org and user id, by org member id alone, and by org and user name.
    */
   public IOrganizationUser findOrgUser(BaseObjectId orgId, BaseObjectId userId);

   public IOrganizationUser findOrgUser(BaseObjectId orgMemberId);

   public IOrganizationUser findOrgUser(BaseObjectId orgId, String userName);

   /**
    * Batch lookups take a collection of ids and return a list.
    */
   List<IOrganizationUser> findUsersByOrgMemberId(Collection<BaseObjectId> orgMemberIds);

   List<IOrganizationUser> findOrgUsersByUserId(BaseObjectId userId, Collection<BaseObjectId> orgIds);

   /**
    * Determines if a user with the specified user name exists in the specified organization.
    *
    * @param orgId    Organization ID.
    * @param userName User name.
    * @return True if the user exists, false otherwise.
    */
   boolean userExists(BaseObjectId orgId, String userName);

   /**
    * Deletes a user with the specified user name in the specified organization.
    *
    * @param orgId    Organization ID.
    * @param userName User name.
    */
   public void deleteUser(BaseObjectId orgId, String userName);

   /**
    * Validates the given SMTP and email settings.
    */
   void ValidateSmtpSettings(//SMTP server settings
                             String smtpServer, String smtpUsername, int smtpPort, boolean useSsl,
                             //Email settings
                             String from, String to, String cc, String bcc, String subject, String body);

   /**
    * Returns ISysOrganization, which is deprecated.
    */
   public ISysOrganization GetSysOrg();

   public List<IOrganization> GetOrganizations();

   public IOrganization CreateOrganization(OrgSpec orgSpec);

   /**
    * findOrganization and findOrg take an id. FindOrganization, findOrg(String) and findOrgByName
    * take a name.
    */
   public IOrganization findOrganization(BaseObjectId orgId);

   public IOrganization FindOrganization(String orgName);

   public IOrganization findOrg(BaseObjectId orgId);

   public IOrganization findOrg(String orgName);

   // Finds a group by its ID
   public Group findGroup(BaseObjectId id);

   /**
    * isAdminUser and isSystemUser are separate checks on the same user id.
    */
   public boolean isAdminUser(BaseObjectId userId);

   void strandUsers(BaseObjectId orgId);

   void unstrandUsers(BaseObjectId orgId);

   IOrganization findOrgByName(String name);

   boolean isSystemUser(BaseObjectId userId);

   void updateUserPreferenceSettings(UserPreferenceSettings settings);

   List<OrgSpec> getAllOrganizations();

   List<OrgSpec> getOrganizationsAccessibleByUser(BaseObjectId userId);

   /**
    * App roles for all orgs or for one org; getSharingRoles takes no org id.
    */
   List<RoleSpec> getAppRoles();
   List<RoleSpec> getAppRoles(BaseObjectId orgId);
   List<RoleSpec> getSharingRoles();

   RoleSpec getRoleSpec(BaseObjectId roleID);

   void enableUser(IOrganizationUser user);

   void disableUser(IOrganizationUser user);

   void unlockUser(IOrganizationUser user);

   IOrganizationGroup findOrgGroup(BaseObjectId orgGroupId);

   SecurityContext getSecurityContext();

   /**
    * Returns a context. The init methods return nothing, and clearSecurityContext disposes what
    * they set up.
    */
   SecurityContext buildSecurityContext(BaseObjectId orgId, BaseObjectId userId, boolean isImpersonated);

   SecurityContext getImpersonatedSecuritycontext(BaseObjectId orgId, BaseObjectId userId);

   void clearSecurityContext();

   // Initializes the security context for the given organization user.
   // Use clearSecurityContext(); to dispose this security context
   void initSecurityContext(BaseObjectId orgId, BaseObjectId userId, boolean isImpersonated);

   void initSecurityContext(UserSession userSession);

   /**
    * Like the session form, but also takes a new customer org id.
    */
   void initSecurityContext(UserSession userSession, BaseObjectId newCustomerOrgId);

   void setSystemSecurityContext();

   /**
    * Takes only an organization id; user and impersonation are not passed.
    */
   void switchOrganizationCurrentContext(BaseObjectId organizationId);

   /**
    * @param orgId the organization id
    * @return the hidden system user for the organization
    */
   BaseObjectId getHiddenSystemUser(BaseObjectId orgId);

   /**
    * Realms are keyed by realm name and domain mappings by domain. A mapping names a realm.
    */
   KerberosRealmSpec createKerbRealmConfig(String realmName, String kdc);

   void deleteKerbRealmConfig(String realmName);

   KerberosDomainRealmMapping createKerbDomainRealmMapping(String domain, String realmName);

   void deleteKerbDomainRealmMapping(String domain);

   /**
    * Changes which realm an existing domain maps to.
    */
   void editKerbDomainRealmMapping(String domain, String realmName);

   String getKerbDomainRealmMapping(String domain);

   String getKerbRealmConfig(String realm);

   List<KerberosRealmSpec> getAllKerbRealms();

   List<KerberosDomainRealmMapping> getAllKerbDomains();

   IOrganizationGroup importGroup(GroupSpec group);

   IOrganizationUser importUser(UserSpec orgUser);

   /**
    * Group lookup within an org by a string, unlike findGroup by id.
    */
   Group findGroup(BaseObjectId orgId, String value);

   boolean groupExists(BaseObjectId orgId, String groupName);

   /**
    * Groups can be deleted by name or by id.
    */
   void deleteGroup(BaseObjectId orgId, String groupName);

   /**
    * exactMatch switches between partial and exact matching of the search text.
    */
   List<GroupSpec> searchGroups(BaseObjectId orgId, String searchText, boolean exactMatch);

   List<UserSpec> searchUsers(BaseObjectId orgId, String value, boolean exactSearch);

   void deleteGroup(BaseObjectId orgId, BaseObjectId groupId);

   /**
    * Only this id-based deleteUser declares PresentationException.
    */
   void deleteUser(BaseObjectId orgId, BaseObjectId userId) throws PresentationException;

   Date getSessionStartTime(String sessionId);

   OrgSettings getOrgSettings(EntityRef organization);

   OrgPasswordPolicySettings getOrgPasswordPolicySettings(EntityRef organization);

   SystemPasswordPolicySettings getSystemPasswordPolicySettings();

   OrgResourceCleanupSettings getOrgResourceCleanupSettings(EntityRef organization);

   void updateOrgSettings(OrgSettings orgSettings);

   void updateFederationSettings(OrgFederationSettings federationSettings);

   void setAnonymousContext();

   void loadKerberosConfigurations();

   UserPreferenceSettings getUserPreferenceSettings(BaseObjectId orgId, BaseObjectId userId);

   List<GroupSpec> getGroupsByUser(BaseObjectId userId);

   UserSpec convertToUserSpec(IOrganizationUser user);

   List<UserSpec> getUsersByGroup(BaseObjectId groupId);

   /**
    * Token login takes no session id. createLoginToken needs the session id, and renewLoginToken
    * needs the username and session id.
    */
   UserSession loginWithToken(BaseObjectId orgId, String token, String clientIpAddress, Locale locale);

   String renewLoginToken(BaseObjectId orgId, String username, String sessionId);

   String createLoginToken(BaseObjectId orgId, String sessionId);

   /**
    * Acts on every user of the org, unlike evictUser, which takes one user.
    */
   void invalidateSecurityContextForAllUsersInOrg(BaseObjectId orgId);

   void invalidateSecurityCacheForLoginUser();

   TrustStore getVcTruststore();

   /**
    * isOverwriting is passed with the truststore; the boolean says whether to overwrite.
    */
   void updateVcTruststore(TrustStore truststore, boolean isOverwriting);

   OrgMemberProvider getOrgMemberProvider(BaseObjectId memberSourceId);

   void evictUser(BaseObjectId orgId, BaseObjectId userId);

   /**
    * Takes no arguments and acts on all locked-out users at once.
    */
   void resetLockoutUsers();

   void updateKerberosSettings(List<KerberosDomainRealmMapping> domainRealmMappings, List<KerberosRealmSpec> kerberosRealmSpecs);

   /**
    * loginDuplicated is passed with the login details to the event.
    */
   void sendLoginEvent(String loginUsername, BaseObjectId loginOrgId, OrgMemberProvider orgMemberProvider, String clientIpAddress, String sessionId, boolean loginDuplicated);

   /**
    * Returns a boolean instead of a UserSession, and takes no session id or client IP.
    */
   boolean sessionlessLogin(BaseObjectId orgId, String username, String password);
}
