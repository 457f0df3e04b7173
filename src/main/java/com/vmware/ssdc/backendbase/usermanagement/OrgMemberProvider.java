/*
 * Manages the users and groups of one organization: it resolves names, checks passwords, imports
 * and syncs members from external sources, and deletes members and member sources. The constructor
 * loads the organization and creates its own Hibernate DAOs. Each member source attached to the
 * organization maps to a child context: a new local user store, or an LDAP provider cached in
 * ldapMap. Searches and password checks are passed to those contexts. The three login entry points
 * (password, SAML assertion, Kerberos token) share one flow: reject a deactivated organization and
 * the "system" name, find or import the member, check enabled, lockout and group rules, sync with
 * the source, then reset the failure counters.
 */
package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.backendbase.COrganizationMember;
import com.vmware.ssdc.backendbase.MemberSource;
import com.vmware.ssdc.backendbase.OrganizationMemberSource;
import com.vmware.ssdc.backendbase.UserEventBuilder;
import com.vmware.ssdc.backendbase.dao.LdapProviderDao;
import com.vmware.ssdc.backendbase.dao.MemberSourceDao;
import com.vmware.ssdc.backendbase.dao.OrganizationDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.OrganizationUserInheritedRoleViewDao;
import com.vmware.ssdc.backendbase.dao.OrganizationUserPreferenceDao;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateLdapProviderDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationUserInheritedRoleViewDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationUserPreferenceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.interfaces.LdapGroupInfo;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.ldap.LdapManager;
import com.vmware.ssdc.backendbase.ldap.LdapProviderImpl;
import com.vmware.ssdc.backendbase.ldap.LdapUtility;
import com.vmware.ssdc.backendbase.ldap.SspiUtility;
import com.vmware.ssdc.backendbase.ldap.UninitializedLdapContextException;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapUser;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.util.EntityRefUtil;
import com.vmware.ssdc.backendbase.util.PasswordUtil;
import com.vmware.ssdc.library.exceptions.LMDuplicateNameException;
import com.vmware.ssdc.library.exceptions.LMLoginException;
import com.vmware.ssdc.library.exceptions.LMUserLockoutException;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.S;
import com.vmware.ssdc.util.crypto.Crypto;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.OrgPasswordPolicySettings;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventDispatchException;
import com.vmware.vcloud.common.event.EventHelper;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.EntityRefFactory;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.MemberSourceModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.OrganizationUserPreference;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.view.OrganizationUserInheritedRoleView;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Extends AbstractContext, so the generic authenticate, search and lookup entry points land in the
 * *Internal overrides below. Implements EntityRefFactory by delegating to the organization entity
 * loaded in the constructor.
 */
public class OrgMemberProvider extends AbstractContext implements EntityRefFactory {
    private static final Logger log = LoggerHelper.getLogger(OrgMemberProvider.class.getName());

    /**
     * appendRealmName uses this both to detect a name that already carries a realm and to join
     * name and realm. For example, "alice" with realm "CORP" becomes "alice@CORP".
     */
    private final static String KERBEROS_REALM_SEPARATOR = "@";  // Add realm name when username does not already contain realm.

    /**
     * Scope of every lookup in this class: most DAO queries pass this id, so members and sources
     * of other organizations are not returned.
     */
    private final BaseObjectId organizationId;
    private final OrganizationMemberSourceDao orgMemberSourceDao;
    private final OrganizationMemberDao orgMemberDao;
    private final OrganizationUserInheritedRoleViewDao orgUserInheritedDao;
    private final MemberSourceDao memberSourceDao;
    private final OrganizationDao organizationDao;
    /**
     * Loaded once by the constructor. The enabled flag, the LDAP user search base and the default
     * VM quotas are all read from this entity.
     */
    private final Organization organization;
    private final RoleDao roleDao;
    private final OrganizationUserPreferenceDao userPreferenceDao;
    /**
     * Cache of LDAP providers keyed by provider id. getLdapContext fills it lazily and
     * purgeLdapCache empties it. It is a Hashtable, so a null provider id would raise a
     * NullPointerException on lookup.
     */
    private final Map<BaseObjectId, LdapProviderImpl> ldapMap;
    private final ISecurityManager securityManager;
    private final IdentityService identityService;
    private final IdentityProviderService identityProviderService;
    private final LdapManager ldapManager;
    /**
     * Not final and not set by the constructor: setJobManager must be called before enableUser,
     * because createUserEnabledJob dereferences it.
     */
    private JobManagerInterface jobManager;

    /**
     * An empty environment table is set first, so getEnviromentHashtable has a table to hand to
     * each LdapProviderImpl that getLdapContext creates. The organization row is fetched right
     * away and kept for the life of this provider.
     */
    public OrgMemberProvider(final BaseObjectId organizationId, ISecurityManager securityManager,
                             LdapManager ldapManager) {
        final Hashtable<String, Object> emptyTable = new Hashtable<String, Object>();

        setEnvironmentHashtable(emptyTable);
        this.organizationId = organizationId;
        this.securityManager = securityManager;
        this.orgMemberSourceDao = new HibernateOrganizationMemberSourceDao();
        this.orgMemberDao = new HibernateOrganizationMemberDao();
        this.orgUserInheritedDao = new HibernateOrganizationUserInheritedRoleViewDao();
        this.memberSourceDao = new HibernateMemberSourceDao();
        this.roleDao = new HibernateRoleDao();
        this.userPreferenceDao = new HibernateOrganizationUserPreferenceDao();
        this.organizationDao = new HibernateOrganizationDao();
        this.organization = this.organizationDao.get(organizationId);
        this.ldapMap = new Hashtable<BaseObjectId, LdapProviderImpl>();
        this.ldapManager = ldapManager;
        this.identityService = BeanProvider.getInstance().getIdentityService();
        this.identityProviderService = BeanProvider.getInstance().getIdentityProviderService();
    }

    /**
     * Required before any enable or disable, since the job log entry written by
     * createUserEnabledJob goes through this manager.
     */
    public void setJobManager(JobManagerInterface jobManager) {
        this.jobManager = jobManager;
    }

    /**
     * Used to stamp search results with this organization's reference, so callers know which
     * organization a found user or group was searched from.
     */
    public EntityRef createEntityRef() {
        return organization.createEntityRef();
    }

    @Override
    public EntityRef createEntityRef(String suffix) {
        return organization.createEntityRef(suffix);
    }

    /**
     * Treats only the first component of the name, as an organization member source id, and
     * returns that source's child context. An empty name is rejected, and an id with no
     * association row raises NameNotFoundException.
     */
    @Override
    protected AbstractContext resolveNextNamingSystem(final Name name) throws NamingException {
        if (name == null) {
            throw new NullPointerException("name");
        }

        if (name.size() < 1) {
            throw new NamingException(S.english("Invalid name."));
        }

        final String orgMemberSourceStr = name.get(0);

        final BaseObjectId orgMemberSourceId = BaseObjectId.from(orgMemberSourceStr);
        // getById takes no organization id, so this lookup can return an association that belongs
        // to another organization.
        final OrganizationMemberSourceDao orgSourceDao = new HibernateOrganizationMemberSourceDao();
        final OrganizationMemberSource orgSource = orgSourceDao.getById(orgMemberSourceId);
        if (orgSource == null) {
            throw new NameNotFoundException(S.english("Organization member source with id %1$s was not found.",
                orgMemberSourceStr));
        }

        return getChildContext(orgSource);
    }

    /**
     * Picks the context by provider type. LOCAL builds a new LocalUserStore on every call, LDAP
     * returns the cached provider, and any other type raises NameNotFoundException. orgSource must
     * be non-null, since its member source id is read at once.
     */
    private AbstractContext getChildContext(final OrganizationMemberSource orgSource) throws NameNotFoundException {
        final MemberSource memberSource = memberSourceDao.getById(orgSource.getMemberSourceId());

        if (memberSource.getProviderType() == MemberProviderType.LOCAL) {
            return new LocalUserStore(memberSource);
        } else if (memberSource.getProviderType() == MemberProviderType.LDAP) {
            return getLdapContext(memberSource);
        }

        throw new NameNotFoundException();
    }

    /**
     * Creates, connects and caches one provider per LDAP provider id. An LMException from connect
     * propagates and nothing is cached. Any other connect failure is reported by e-mail, and the
     * provider is still cached; it stays in the map until purgeLdapCache clears it.
     */
    private LdapProviderImpl getLdapContext(final MemberSource memberSource) {
        final LdapProviderDao ldapProviderDao = new HibernateLdapProviderDao();
        final BaseObjectId providerId = memberSource.getProviderId();
        if (!ldapMap.containsKey(providerId)) {
            final LdapSpec ldapSpec = ldapProviderDao.getById(providerId, true);
            final LdapProviderImpl ldap = new LdapProviderImpl(memberSource.getId(),
                    ldapSpec, getEnviromentHashtable());
            try {
                ldap.connect();
            } catch (LMException ex) {
                throw ex;
            } catch (Exception ex) {
                LdapUtility.sendLdapErrorEmail(organizationId, ldapSpec.getHostname(),
                        ldapSpec.getUserName(), ex.getMessage());
            }

            // The organization-level search base replaces the one from the LDAP spec, but only
            // when the organization defines a non-empty one.
            if (!StringUtils.isEmpty(organization.getLdapUserSearchBase())) {
                ldap.setUserSearchBase(organization.getLdapUserSearchBase());
            }
            ldapMap.put(providerId, ldap);
        }


        return ldapMap.get(providerId);
    }

    /**
     * Delegates to the id overload, so linking the same source twice returns the existing
     * association id.
     */
    public BaseObjectId addOrganizationMemberSource(MemberSource memberSource) {
        return addOrganizationMemberSource(memberSource.getId());
    }

    /**
     * Idempotent: if this organization is already linked to the member source, the existing
     * association id is returned; otherwise a new association row is added and its id returned.
     */
    public BaseObjectId addOrganizationMemberSource(BaseObjectId memberSourceId) {
        final OrganizationMemberSource orgSource =
                orgMemberSourceDao.getByOrganizationIdAndSourceId(this.organizationId, memberSourceId);

        if (orgSource == null) {
            final MemberSourceModel memberSourceModel = memberSourceDao.get(memberSourceId);
            return orgMemberSourceDao.addMemberSource(organization, memberSourceModel);
        } else {
            return orgSource.getId();
        }
    }

    /**
     * A missing id gives a null association, which the overload below ignores, so deleting an
     * unknown id is a no-op outside the system organization.
     */
    public void deleteOrganizationMemberSource(BaseObjectId orgMemberSourceId) {
        OrganizationMemberSource orgSource = orgMemberSourceDao.getById(orgMemberSourceId);
        deleteOrganizationMemberSource(orgSource);
    }

    /**
     * The system organization refuses every removal, even of a null source. Elsewhere a null
     * source, or one owned by another organization, is ignored without error.
     */
    public void deleteOrganizationMemberSource(OrganizationMemberSource orgSource) {
        if (organizationId.equals(Constants.SYS_ORG_ID)) {
            throw new LMException("OrgMemberProvider.0", OrgMemberProvider.class);
        }

        if (orgSource != null && organizationId.equals(orgSource.getOrgId())) {
            orgMemberSourceDao.deleteMemberSource(orgSource.getId());
        }
    }

    /**
     * Looks the name up only as a User member of this organization. It finds the association
     * through the identity record's source id, then lets that source's context check the password.
     * An unknown name yields false, while a source that is not attached yields a NamingException.
     */
    @Override
    protected Boolean authenticateInternal(final String userName, final char[] password)
    throws NamingException {
        final OrganizationMember organizationMember = orgMemberDao
                .getByOrganizationTypeName(organizationId, EnumMemberType.User.getValue(), userName);

        if (organizationMember == null) {
            return false;
        }

        OrganizationMemberSource source = findMemberSource(organizationMember);

        if (source == null) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "USER_SOURCE_IS_UNAVAILABLE"));
        }

        AbstractContext ctx = getChildContext(source);
        if (ctx == null) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "USER_SOURCE_IS_UNAVAILABLE"));
        }

        return ctx.authenticate(userName, password);
    }

    /**
     * Get org user info by name
     *
     * @param username
     * @return
     */
    public OrganizationMember getOrgUser(String username) {
        return orgMemberDao.getOrganizationUser(organizationId, username);
    }

    /**
     * Get org group info by name
     *
     * @param groupName
     * @return
     */
    public OrganizationMember getOrgGroup(String groupName) {
        return orgMemberDao.getOrganizationGroup(organizationId, groupName);
    }

    /**
     * Get all users in the org for the specified group
     *
     * @param orgMemberId
     * @return
     */
    public List<OrganizationMember> getOrgGroupUsers(BaseObjectId orgMemberId) {
        // Wraps the group's org member id to reach the identity-level group id, asks the identity
        // service for that group's users, then keeps only those who are members of this
        // organization.
        IOrganizationGroup orgGroup = new COrganizationMember(orgMemberId, EnumMemberType.Group);
        List<BaseObjectId> userIds = identityService.getUsersForGroup(orgGroup.getMemberId());
        return orgMemberDao.getOrgUsers(organizationId, userIds);
    }

    /**
     * Get all the groups the user belongings to
     *
     * @param orgMemberId
     * @return
     */
    public List<GroupSpec> getUserGroups(BaseObjectId orgMemberId) {
        // Stranded members get an empty list without asking the identity service. The member must
        // exist, since getMemberId is called on it first.
        OrganizationMember orgMember = orgMemberDao.get(orgMemberId);
        BaseObjectId userId = orgMember.getMemberId();
        if (orgMember.getIsStranded()) {
            return new ArrayList<GroupSpec>();
        } else {
            return identityService.getGroupSpecsByUserId(userId, orgMember.getOrg().getOrgId());
        }
    }

    /**
     * Get group by name, only integrated and Local CDN group exist within the organization
     * are retrieved, SAML group will not be retrieved
     *
     * @param name
     * @return
     */
    @Override
    public Group getVcloudGroup(String name) {
        // expandName gives a two-part name, [org member source id, name in source]. The
        // association is turned into the global member source id that the identity service
        // expects.
        Name expandedName = expandName(name, EnumMemberType.Group);
        if (expandedName == null) {
            return null;
        }
        String orgSourceId = expandedName.get(0);
        String nameInSource = expandedName.get(1);
        OrganizationMemberSource orgMemberSource =
                orgMemberSourceDao.getById(BaseObjectId.from(orgSourceId));
        BaseObjectId sourceId = orgMemberSource.getMemberSourceId();

        return identityService.findGroupByNameInSource(sourceId, nameInSource);
    }

    /**
     * Get user by name, integrated user only
     *
     * @param name
     * @return
     */
    @Override
    @Deprecated
    public User getVcloudUser(String name) {
        return getVcloudUser(name, IdentityProviderType.INTEGRATED);
    }

    /**
     * Get user by name and the user type
     *
     * @param name
     * @param type
     * @return
     */
    @Override
    public User getVcloudUser(String name, IdentityProviderType type) {
        // INTEGRATED goes through the same expansion as groups. SAML looks the raw name up under
        // the organization's SAML identity provider. Any other type, or a SAML user that is not
        // found, falls out of the switch to null.
        switch (type) {
            case INTEGRATED:
                Name expandedName = expandName(name, EnumMemberType.User);
                if (expandedName == null) {
                    return null;
                }
                String orgSourceId = expandedName.get(0);
                String nameInSource = expandedName.get(1);
                OrganizationMemberSource orgMemberSource =
                        orgMemberSourceDao.getById(BaseObjectId.from(orgSourceId));
                BaseObjectId sourceId = orgMemberSource.getMemberSourceId();
                User user = identityService.findUserBySourceAndNameInSource(sourceId, nameInSource);

                return user;
            case SAML:
                IdentityProvider idp = identityProviderService.getIdentityProvider(organizationId,
                        IdentityProviderType.SAML);
                if (idp != null) {
                    FederatedUserModel fUser = identityService.getFederatedUser(idp.getId(), name);
                    if (fUser != null) {
                        return identityService.getUser(fUser.getId());
                    }
                }
        }
        return null;
    }

    /**
     * Builds the two-part name [org member source id, name in source] for a member. For example, a
     * user whose association id is X and whose name in source is "uid=bob" becomes X/uid=bob. It
     * returns null when the member, its association or its name in source is missing, or when
     * NameUtil rejects the name.
     */
    public Name expandName(String name, EnumMemberType memberType) {
        OrganizationMember member = orgMemberDao.getByOrganizationTypeName(
                organizationId, memberType.getValue(), name);
        if (member == null) {
            return null;
        }

        OrganizationMemberSource source = findMemberSource(member);
        if (source == null) {
            return null;
        }

        String nameInSource = findNameInSource(member);

        if (nameInSource == null) {
            return null;
        }

        try {
            return NameUtil.convertToName(source.getId(), nameInSource);
        } catch (InvalidNameException e) {
            return null;
        }
    }

    /**
     * Reads the name the external directory uses for the member: users through getUser, groups
     * through the identity service. Any other member type gives null.
     */
    private String findNameInSource(OrganizationMember orgMember) {
        BaseObjectId memberId = orgMember.getMemberId();
        switch (getMemberType(orgMember)) {
            case User:
                return getUser(memberId).getNameInSource();
            case Group:
                return identityService.getGroup(memberId).getNameInSource();
            default:
                return null;
        }
    }

    /**
     * Goes from member to identity record to global source id, then to this organization's
     * association for that source. It returns null for an unknown member type, or when that source
     * is not attached to this organization.
     */
    private OrganizationMemberSource findMemberSource(OrganizationMember orgMember) {
        BaseObjectId sourceId = null;
        BaseObjectId memberId = orgMember.getMemberId();

        switch (getMemberType(orgMember)) {
            case User:
                sourceId = getUser(memberId).getSourceId();
                break;
            case Group:
                sourceId = identityService.getGroup(memberId).getSourceId();
                break;
            default:
                return null;
        }
        return orgMemberSourceDao.getByOrganizationIdAndSourceId(organizationId, sourceId);
    }

    /**
     * Lookup by plain name is not offered through AbstractContext here; getVcloudGroup is the
     * supported path.
     */
    @Override
    protected Group getGroupInternal(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * As with groups, getVcloudUser replaces this lookup for the organization context.
     */
    @Override
    protected User getUserInternal(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Keeps only associations whose member source is not LOCAL, so searches and auto-import reach
     * external directories only. Order follows what the DAO returns.
     */
    private List<OrganizationMemberSource> getAllExternalOrgMemberSources() {
        final List<OrganizationMemberSource> orgMemberSources =
                orgMemberSourceDao.getByOrganizationId(organizationId);

        final List<OrganizationMemberSource> extSources = new LinkedList<OrganizationMemberSource>();
        for (OrganizationMemberSource source : orgMemberSources) {
            final MemberSource memberSource = memberSourceDao.getById(source.getMemberSourceId());

            if (memberSource.getProviderType() != MemberProviderType.LOCAL) {
                extSources.add(source);
            }
        }

        return extSources;
    }

    /**
     * Queries each external source, stamps the results with this organization's reference and
     * concatenates them. An LMException from one source is logged at trace level and that source
     * is skipped. An uninitialized LDAP context is rethrown as is, and any other failure stops the
     * whole search wrapped in MemberSourceSearchException.
     */
    @Override
    protected List<GroupSpec> searchGroupsInternal(final String searchString, boolean appendWildCard) {
        final List<OrganizationMemberSource> orgMemberSources = getAllExternalOrgMemberSources();

        final List<GroupSpec> searchResults = new LinkedList<GroupSpec>();

        for (OrganizationMemberSource source : orgMemberSources) {
            try {
                final List<GroupSpec> groupSpecs = getChildContext(source).searchGroups(searchString, appendWildCard);
                appendOrgEntityRefToGroups(groupSpecs);
                searchResults.addAll(groupSpecs);
            } catch (LMException ex) {
                // Assume that a blank host name does not represent an error in the search.  User did not try to connect
                // to a separate service, so we don't have an error.
                log.trace("LDAP hostname is blank.  Won't connect to that LDAP to search.");
            } catch (UninitializedLdapContextException ex) {
                throw ex;
            } catch (Exception ex) {
                log.error(ex, "Error searching member source.");
                final MemberSourceSearchException searchException = new MemberSourceSearchException(ex);
                throw searchException;
            }
        }

        return searchResults;
    }

    /**
     * Each spec gets its own reference from createEntityRef rather than one shared instance.
     */
    private void appendOrgEntityRefToGroups(final List<GroupSpec> groupSpecs) {
        for (GroupSpec spec : groupSpecs) {
            spec.setOrgEntityRef(createEntityRef());
        }
    }

    private void appendOrgEntityRefToUsers(List<UserSpec> userSpecs) {
        for (UserSpec spec : userSpecs) {
            spec.setOrgEntityRef(createEntityRef());
        }
    }

    /**
     * Same error rules as searchGroupsInternal: an LMException skips the source, an uninitialized
     * context is rethrown, and anything else aborts the search. findUserInExternalSources relies
     * on this to drive auto-import at login.
     */
    @Override
    protected List<UserSpec> searchUsersInternal(final String searchString, boolean appendWildCard) {
        final List<OrganizationMemberSource> orgMemberSources = getAllExternalOrgMemberSources();

        final List<UserSpec> searchResults = new LinkedList<UserSpec>();

        for (OrganizationMemberSource source : orgMemberSources) {
            // source -> member source -> provider
            try {
                final List<UserSpec> userSpecs = getChildContext(source).searchUsers(searchString, appendWildCard);
                appendOrgEntityRefToUsers(userSpecs);
                searchResults.addAll(userSpecs);
            } catch (LMException ex) {
                // Assume that a blank host name does not represent an error in the search.  User did not try to connect
                // to a separate service, so we don't have an error.
                log.trace("LDAP hostname is blank.  Won't connect to that LDAP to search.");
            } catch (UninitializedLdapContextException ex) {
                throw ex;
            } catch (Exception ex) {
                log.error(ex, "Error searching member source.");
                final MemberSourceSearchException searchException = new MemberSourceSearchException(ex);
                throw searchException;
            }
        }

        return searchResults;
    }

    /**
     * Finds the context from the spec's source reference, restricted to associations of this
     * organization. Any NamingException is logged and reported as false, so password login treats
     * it like a wrong password.
     */
    private boolean authenticate(final UserSpec userInfo, String userName, char[] password) {
        try {
            AbstractContext ctx = getOriginatingContext(userInfo);
            if (ctx == null) {
                throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                        "USER_SOURCE_IS_UNAVAILABLE"));
            }

            return ctx.authenticate(userName, password);
        } catch (NamingException e) {
            log.error(e, "Error getting originating context for user.");
            return false;
        }
    }

    /**
     * True only if the member is enabled, not locked, and either has a direct role or sits in an
     * imported LDAP group. As a side effect an expired lock is cleared, while an active lock
     * throws LMUserLockoutException.
     */
    public boolean isUserEnabled(String userName) throws NamingException {
        final OrganizationMember orgUser = orgMemberDao.getOrganizationUser(organizationId, userName);

        return isExistingUserStillAllowedIn(orgUser);
    }

    /**
     * Adds the realm only for a Kerberos LDAP spec with a non-empty realm. "alice" with realm
     * "CORP" becomes "alice@CORP". "alice@CORP", a null spec or a non-Kerberos spec leave the name
     * unchanged. The buffer is sized to the exact result length.
     */
    private String appendRealmName(final String username, final LdapSpec provider) {
        // Don't add realm to input already containing realm.
        if (username.indexOf(KERBEROS_REALM_SEPARATOR) != -1) {
            return username;
        }

        if ((provider == null) || (provider.getAuthenticationType() != LdapAuthenticationMechanism.KERBEROS) ||
            (provider.getRealm() == null) || StringUtils.isEmpty(provider.getRealm())) {
            return username;
        }

        // Add realm name.
        final StringBuffer buf =
            new StringBuffer(username.length() + KERBEROS_REALM_SEPARATOR.length() + provider.getRealm().length());
        buf.append(username);
        buf.append(KERBEROS_REALM_SEPARATOR);
        buf.append(provider.getRealm());

        return buf.toString();
    }

    /**
     * Returns the stored member name on success, and null for unknown users, bad passwords or
     * users no longer allowed in. It throws for a deactivated organization, the system account and
     * locked accounts.
     */
    public String login(String userName, char[] password) throws NamingException {
        if (!organization.isIsEnabled()) {
            throw new OrganizationDeactivatedException();
        }
        preventSystemLogin(userName);
        String orgUsername = userName;
        OrganizationMember orgUser = orgMemberDao.getOrganizationUser(organizationId, userName);
        LdapSpec ldapSpec = null;
        // If the name as typed is not a member, the realm-qualified form is tried, so a Kerberos
        // user can omit the realm. When the retry matches, that qualified name is used for the
        // password check below.
        if (orgUser == null) {
            ldapSpec = ldapManager.getOrgLdapSpec(getOrganizationId());
            String tempUsername = appendRealmName(userName, ldapSpec);
            OrganizationMember tempUser = orgMemberDao.getOrganizationUser(organizationId, tempUsername);
            if (tempUser != null) {
                orgUser = tempUser;
                orgUsername = tempUsername;
            }
        }

        // No member under either name: search external sources for the typed name, then for the
        // realm-qualified one. The ldapSpec used here was set above, because this branch only runs
        // after that lookup also found nothing.
        if (orgUser == null) {
            UserSpec userSpec = findUserInExternalSources(orgUsername);
            if (userSpec == null) {
                String tempUsername = appendRealmName(userName, ldapSpec);
                userSpec = findUserInExternalSources(tempUsername);
                if (userSpec == null) {
                    return null;
                }
                orgUsername = tempUsername;
            }
            // A failed password here is not counted against the account, because no member row
            // exists yet to hold the counter.
            if (!authenticate(userSpec, orgUsername, password)) {
                return null;
            }
            // Auto-import requires membership in at least one LDAP group already imported into
            // this organization.
            if (!isUserImportable(userSpec)) {
                log.trace("OrgLogin: User ''{0}'' is not member of allowed groups in {1}.", userName,
                        organization.getName());
                return null;
            }
            userSpec.setRoleEntityRef(createRoleEntityRef(Constants.INVALID_ROLE_ID));

            // success stays false if importUser throws, so the finally block posts the import
            // audit event with a failed status, with orgUser possibly still null, before the
            // exception leaves.
            boolean success = false;
            try {
                importUser(userSpec);
                orgUser = orgMemberDao.getOrganizationUser(organizationId, orgUsername);
                success = true;
            } finally {
                //event of importing a user from LDAP into Org
                final Event auditEvent = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/import")
                        .fromSource(userSpec)
                        .fromSource(orgUser)
                        .withStatus(success)
                        .build();
                postEvent(auditEvent);
            }
        } else {
            // Existing members must be integrated users; SAML-only accounts cannot log in with a
            // password here. A wrong password goes to onAuthenticationFailure, which may itself
            // throw LMUserLockoutException once the threshold is reached.
            User user = identityService.getUser(orgUser.getMemberId());
            if (!IdentityProviderType.INTEGRATED.equals(user.getProviderType())) {
                return null;
            }
            if (!isExistingUserStillAllowedIn(orgUser)) {
                log.debug("User ''{0}'' is no longer allowed into {1}. ", userName, organization.getName());
                return null;
            }

            OrganizationMemberSource orgSource = findMemberSource(orgUser);
            AbstractContext ctx = getChildContext(orgSource);

            if (!ctx.authenticate(orgUsername, password)) {
                onAuthenticationFailure(orgUser);
                return null;
            }
        }
        // A StaleObjectStateException during sync is logged and login goes on. Other exceptions
        // from the sync propagate and abort the login.
        try {
            syncOrgUserWithSource(orgUser);
        } catch (StaleObjectStateException e) {
            // Ignore and continue
            log.warn("Ignoring error in sync user with source, username={0}, orgName={1}",
                    orgUser.getMemberName(), orgUser.getOrg().getName());
        }
        // Clears the failed-login counter and lock time, so only consecutive failures count toward
        // lockout.
        onAuthenticationSuccess(orgUser);
        return orgUser.getMemberName();
    }

    /**
     * SAML login: returns true to admit the user, false to block. A new user is imported only when
     * one of the asserted group names maps to a federated group of the organization's SAML
     * identity provider. An existing user must be a SAML user, enabled and not locked, and must
     * have either a direct role or a mapped group.
     */
    public boolean login(UserSpec user, List<String> groups) throws NamingException {
        if (!organization.isIsEnabled()) {
            throw new OrganizationDeactivatedException();
        }
        preventSystemLogin(user.getName());
        OrganizationMember orgUser = orgMemberDao.getOrganizationUser(organizationId, user.getName());
        IdentityProvider idp = identityProviderService.getIdentityProvider(organizationId,
                IdentityProviderType.SAML);

        // Returning false will block logging into SSO
        if (orgUser == null) {
            // import user
            if (idp != null && identityService.getFederatedGroups(idp.getId(), groups).size() > 0) {
                // The assertion spec is turned into an enabled SAML user of this organization with
                // a placeholder role before import. Its groups are then stored by
                // syncOrgUserWithSamlSource.
                user.setEnabled(true);
                user.setOrgEntityRef(createEntityRef());
                user.setProviderType(IdentityProviderType.SAML);
                user.setRoleEntityRef(createRoleEntityRef(Constants.INVALID_ROLE_ID));
                importUser(user);
                orgUser = orgMemberDao.getOrganizationUser(organizationId, user.getName());
                syncOrgUserWithSamlSource(orgUser, user, groups);
                return true;
            }
        } else {
            // To sync user and role
            User userModel = identityService.getUser(orgUser.getMemberId());
            if (!IdentityProviderType.SAML.equals(userModel.getProviderType())) {
                return false;
            }
            if (!orgUser.getIsEnabled()) {
                return false;
            }
            checkAndResetLockStatus(orgUser);

            // idp is only dereferenced when the member has no direct role, because the first
            // condition short-circuits.
            if (orgUser.getRole() != null
                    || identityService.getFederatedGroups(idp.getId(), groups).size() > 0) {
                syncOrgUserWithSamlSource(orgUser, user, groups);
                onAuthenticationSuccess(orgUser);
                return true;
            } else {
                // The failed attempt is counted, then control falls through to return false unless
                // a lockout exception is thrown first.
                onAuthenticationFailure(orgUser);
            }
        }
        return false;
    }

    /**
     * The Kerberos token itself proves identity: it is decoded with the organization's LDAP
     * service principal and keytab, and no password is checked. Unlike password login, every
     * refusal throws LMLoginException instead of returning null. The LdapManager used here comes
     * from BeanProvider and shadows the field.
     */
    public String login(byte[] kerberosToken) throws NamingException {
        if (!organization.isIsEnabled()) {
            throw new OrganizationDeactivatedException();
        }

        LdapManager ldapManager = BeanProvider.getInstance().getLdapManager();
        LdapSpec ldap = ldapManager.getOrgLdapSpec(organizationId);

        final String username = SspiUtility.decodeKerberosToken(kerberosToken, ldap.getSspiSpn(),
            ldap.getSspiKeytab());

        if (StringUtils.isBlank(username)) {
            throw new LMLoginException();
        }

        preventSystemLogin(username);

        OrganizationMember orgUser = orgMemberDao.getOrganizationUser(organizationId, username);
        // Same auto-import rules as password login: exactly one external match, and membership in
        // an imported group.
        if (orgUser == null) {
            final UserSpec userSpec = findUserInExternalSources(username);
            if (userSpec == null) {
                throw new LMLoginException();
            }
            if (!isUserImportable(userSpec)) {
                log.trace("OrgLogin: User ''{0}'' is not member of allowed groups in {1}.", username,
                        organization.getName());
                throw new LMLoginException();
            }

            // When this external user gets imported, the role will be overwritten by the mapped role.
            // so just set some default role here.
            userSpec.setRoleEntityRef(createRoleEntityRef(Constants.INVALID_ROLE_ID));
            boolean success = false;
            try {
                importUser(userSpec);

                orgUser = orgMemberDao.getOrganizationUser(organizationId, username);
                success = true;
            } finally {
                //event of importing a user from LDAP into Org
                final Event auditEvent = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/import")
                        .fromSource(userSpec)
                        .fromSource(orgUser)
                        .withStatus(success)
                        .build();
                postEvent(auditEvent);
            }

            // The sync of a newly imported user has no StaleObjectStateException handling, unlike
            // password login.
            syncOrgUserWithSource(orgUser);
            return username;
        } else {
            // User exists in this org, but has the user authenticated against LDAP before?
            final User user = identityService.getUser(orgUser.getMemberId());

            if (!IdentityProviderType.INTEGRATED.equals(user.getProviderType())) {
                log.trace("OrgLogin: User ''{0}'' is not an integrated user.", username, organization.getName());
                throw new LMLoginException();
            }

            if (!isExistingUserStillAllowedIn(orgUser)) {
                log.debug("User ''{0}'' is no longer allowed into {1}. ", username, organization.getName());
                throw new LMLoginException();
            }

            syncOrgUserWithSource(orgUser);
            onAuthenticationSuccess(orgUser);
            return username;
        }
    }

    /**
     * Case-insensitive, so "System" and "SYSTEM" are refused too. Every login path calls this
     * before any lookup.
     */
    private void preventSystemLogin(String userName) {
        // Prevent logon with System account.
        if (userName.equalsIgnoreCase("system")) {
            throw new SystemLoginException();
        }
    }

    /**
     * Checks run in this order: system-organization members are exempt when admin lockout is off,
     * an already locked account is not counted again, and a disabled policy skips counting.
     * Otherwise the count rises in its own transaction. With a threshold of 5 and 4 bad logins,
     * the fifth failure sets the lockout time to now (GMT) plus the interval minutes. A threshold
     * of 0 never locks.
     */
    private void onAuthenticationFailure(final OrganizationMember orgUser) {
        assert (isUser(orgUser));

        if (Constants.SYS_ORG_ID.equals(orgUser.getOrg().getOrgId()) &&
                !securityManager.getSystemPasswordPolicySettings().isAdminAccountCanLockout()) {
            return;
        }

        if (orgUser.getLockoutTime() != null) {
            // Don't increment invalid login count if the user is currently locked.
            return;
        }

        final OrgPasswordPolicySettings passwordPolicy = getOrgPasswordPolicySettings();

        if (!passwordPolicy.isAccountLockoutEnabled()) {
            return;
        }

        final Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();

        boolean status = false;
        boolean lockout = false; // Set if the account is going into a lockout state on this invocation.

        try {
            // Increment invalid logins.
            orgUser.setBadLogins(orgUser.getBadLogins() + 1);

            // Are we locking out?
            final int threshold = passwordPolicy.getInvalidLoginsBeforeLockout();
            if (threshold > 0 && orgUser.getBadLogins() >= threshold) {
                lockout = true;

                // Set the locked time based on the remaining lockout interval.
                final Calendar lockExpireCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                lockExpireCal.add(Calendar.MINUTE, passwordPolicy.getAccountLockoutIntervalMinutes());
                orgUser.setLockoutTime(lockExpireCal.getTime());
            }

            orgMemberDao.update(orgUser);
            conversation.commitTransaction();
            status = true;
        } finally {
            // Rolls back only if the commit above was not reached. On lockout, the audit event is
            // posted and LMUserLockoutException is thrown from here, so the caller sees the
            // lockout on the very attempt that caused it.
            conversation.rollBackTransactionIfActive();
            if (lockout) {
                final Event auditEvent = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/lockout")
                        .fromSource(orgUser)
                        .withStatus(status)
                        .build();

                setOrgAndUserInfo(auditEvent, orgUser);
                postEvent(auditEvent);
                throw new LMUserLockoutException();
            }
        }
    }

    /**
     * Adds org and user context properties to an audit event, taking names from the member row and
     * references from the organization and the identity record.
     */
    private void setOrgAndUserInfo(final Event auditEvent, final OrganizationMember orgUser) {
        assert (isUser(orgUser));
        final User user = getUser(orgUser.getMemberId());

        // Set up the currentContext property for the org and the user.
        auditEvent.setProperty("currentContext.org.id", orgUser.getOrg().createEntityRef());
        auditEvent.setProperty("currentContext.org.name", orgUser.getOrg().getName());
        auditEvent.setProperty("currentContext.user.id", user.createEntityRef());
        auditEvent.setProperty("currentContext.user.name", orgUser.getMemberName());
    }

    /**
     * Resets the counter and the lock time on the member row; the update runs in the caller's
     * transaction, not in a new one.
     */
    private void onAuthenticationSuccess(final OrganizationMember orgUser) {
        assert (isUser(orgUser));

        orgUser.setBadLogins(0);
        orgUser.setLockoutTime(null);
        orgMemberDao.update(orgUser);
    }

    /**
     * Builds an organization reference from the id and the org entity type string, which the
     * security manager uses to look up the policy.
     */
    private OrgPasswordPolicySettings getOrgPasswordPolicySettings() {
        final EntityRef orgRef = new EntityRef(getOrganizationId().toString(),
                "com.vmware.vcloud.entity.org", null);
        return securityManager.getOrgPasswordPolicySettings(orgRef);
    }

    /**
     * Posts in its own transaction. An EventDispatchException is logged and swallowed, so a failed
     * audit post does not abort the login or lock handling that called it.
     */
    private void postEvent(final Event event) {
        final Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            EventHelper.getInstance().postTransactionalEvent(event);
            conversation.commitTransaction();
        } catch (EventDispatchException e) {
            log.error(e, "Could not dispatch event {0}", event.getType());
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * Handle integrated user
     *
     * @param orgMember Member to sync
     * @return true if the user was successfully synced
     */
    public boolean syncOrgUserWithSource(OrganizationMember orgMember) {
        assert (isUser(orgMember));
        IntegratedUserModel user = identityService.getIntegratedUser(orgMember.getMemberId());
        if (user == null) {
            // user has been removed
            return false;
        }

        MemberSource source = memberSourceDao.getById(user.getSourceId());

        // only users from an LDAP source are synced
        if (source.getProviderType() == MemberProviderType.LDAP) {
            LdapProviderImpl ldap = getLdapContext(source);
            ILdapUser ldapUser = ldap.getUserByUsername(user.getUsername());
            if (ldapUser != null) {
                LdapSyncHelper.updateUser(user.getUserId(), ldapUser);
                setOrgUserSyncState(orgMember, true);
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Updates the federated user's e-mail and full name only when the assertion supplies a
     * non-blank value that differs. The group set is replaced when the member is stranded, has no
     * groups or has a different set. updateUser runs once, and only if something changed.
     */
    private void syncOrgUserWithSamlSource(OrganizationMember orgUser, UserSpec userSpec, List<String> groups) {
        boolean needsUpdate = false;
        String userId = orgUser.getMemberName();
        IdentityProvider idp = identityProviderService.getIdentityProvider(organizationId,
                IdentityProviderType.SAML);
        assert (idp != null);
        FederatedUserModel fUser = identityService.getFederatedUser(idp.getId(), userId);

        if ((StringUtils.isNotBlank(userSpec.getEmail()))
                && (!userSpec.getEmail().equals(fUser.getEmailAddress()))) {
            fUser.setEmailAddress(userSpec.getEmail());
            needsUpdate = true;
        }

        if ((StringUtils.isNotBlank(userSpec.getFullname()))
                && (!userSpec.getFullname().equals(fUser.getFullName()))) {
            String fullname = userSpec.getFullname();
            fUser.setFullName(fullname);
            needsUpdate = true;
        }

        Set<FederatedGroupModel> grpModels = identityService.getFederatedGroups(idp.getId(),
                groups);
        Set<FederatedGroupModel> currentGroups = fUser.getGrps();
        if (orgUser.getIsStranded() || currentGroups == null || !currentGroups.equals(grpModels)) {
            fUser.setGrps(grpModels);
            needsUpdate = true;
        }
        if (needsUpdate) {
            identityService.updateUser(fUser);
        }
    }

    /**
     * Persists the sync flag at once via the member DAO.
     */
    private void setOrgUserSyncState(OrganizationMember orgMember, boolean isInSync) {
        assert (isUser(orgMember));

        orgMember.setInSync(isInSync);
        orgMemberDao.update(orgMember);
    }

    /**
     * Exact search with no wildcard. No match gives null. More than one match, for example the
     * same name in two LDAP sources, raises a NamingException instead of picking one.
     */
    private UserSpec findUserInExternalSources(final String userName) throws NamingException {
        final List<UserSpec> userList = searchUsersInternal(userName, false);

        if (userList.size() == 0) {
            return null;
        }

        if (userList.size() != 1) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "MORE_THAN_ONE_USER_FOUND"));
        }

        return userList.get(0);
    }

    /**
     * The source must be attached to this organization; the association found here is handed
     * straight to getChildContext.
     */
    private AbstractContext getOriginatingContext(final UserSpec userInfo) throws NameNotFoundException {
        final OrganizationMemberSource orgMemberSource =
                orgMemberSourceDao.getByOrganizationIdAndSourceId(organizationId,
                        BaseObjectId.from(userInfo.getSourceEntityRef()));

        return getChildContext(orgMemberSource);
    }

    public BaseObjectId getOrganizationId() {
        return organizationId;
    }

    /**
     * A name that is not a user member of this organization is ignored.
     */
    public void removeUser(String name) {
        removeOrgMember(name, EnumMemberType.User);
    }

    /**
     * Removing a group can take away the only role a user had, so stranded status is recomputed
     * right after.
     */
    public void removeGroup(String name) {
        removeOrgMember(name, EnumMemberType.Group);
        updateOrgStrandedUserStatus();
    }

    /**
     * A user is stranded when it has no direct role and no row in the inherited-role view. For
     * example, if A, B and C lack a direct role and only B inherits one through a group, A and C
     * are passed to the DAO in a single stranded update.
     */
    public void updateOrgStrandedUserStatus() {
        List<OrganizationMember> users = orgMemberDao.getAllOrgUsersWithoutRole(organizationId);
        Set<BaseObjectId> noRole = new HashSet<BaseObjectId>();
        for (OrganizationMember u : users) {
            noRole.add(u.getOrgMemberId());
        }
        List<OrganizationUserInheritedRoleView> inherited = orgUserInheritedDao
                .getOrgUserInheritedRoleViews(organizationId);
        Set<BaseObjectId> inheritedRoles = new HashSet<BaseObjectId>();
        for (OrganizationUserInheritedRoleView i : inherited) {
            inheritedRoles.add(i.getId().getOrgMemberId());
        }
        List<BaseObjectId> strandedUsers = new LinkedList<BaseObjectId>();
        for (BaseObjectId i : noRole) {
            if (!inheritedRoles.contains(i)) {
                strandedUsers.add(i);
            }
        }
        orgMemberDao.updateStandedStatus(organizationId, strandedUsers);
    }

    /**
     * Disabling an enabled local user in the system organization runs inside a transaction, with a
     * guard on the number of enabled local users holding the admin role: a count of 2 or fewer is
     * refused, while 3 allows it. Every other change updates the row and logs the job without
     * starting a transaction here.
     */
    public void enableUser(BaseObjectId userOrgMemberId, boolean isEnabled) {
        OrganizationMember orgUser = orgMemberDao.get(userOrgMemberId);
        assert (isUser(orgUser));

        if (isActiveLocalSystemAdmin(orgUser) && !isEnabled) {
            // prevent disabling the last local system admins
            final Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();

            try {
                final Role role = roleDao.get(Constants.ADMIN_ROLE_ID);
                final long localAdmins = orgMemberDao.getEnabledLocalUsersCount(organizationId,
                        role);
                if (localAdmins <= 2) {
                    throw new LastLocalSystemAdminException();
                }
                orgUser.setIsEnabled(isEnabled);
                orgMemberDao.update(orgUser);
                createUserEnabledJob(isEnabled, orgUser);

                conversation.commitTransaction();
            } finally {
                conversation.rollBackTransactionIfActive();
            }
        } else {
            orgUser.setIsEnabled(isEnabled);
            orgMemberDao.update(orgUser);
            createUserEnabledJob(isEnabled, orgUser);
        }
    }

    /**
     * Logs a JOB_ENABLE or JOB_DISABLE entry against a user reference built from the member
     * reference's id and the user entity type.
     */
    private void createUserEnabledJob(boolean isEnabled, OrganizationMember orgUser) {
        assert (isUser(orgUser));
        TaskOperation operation =
                isEnabled ? TaskOperation.JOB_ENABLE : TaskOperation.JOB_DISABLE;
        EntityRef ref = orgUser.createEntityRef();
        EntityRef userRef = EntityRefUtil
                .createEntityRef(ref.getId(), "com.vmware.vcloud.entity.user");
        jobManager.addJobLog(operation, userRef, true, null);
    }

    /**
     * Unlike the name overload, this does not check for null; the member found by id goes straight
     * to deleteMember.
     */
    public void removeUser(BaseObjectId memberId) {
        removeOrgMember(memberId, EnumMemberType.User);
    }

    /**
     * Same stranded recompute as the name overload, since users may lose their only role source.
     */
    public void removeGroup(BaseObjectId memberId) {
        removeOrgMember(memberId, EnumMemberType.Group);
        updateOrgStrandedUserStatus();
    }

    /**
     * Users are deleted first, each with a delete event. The event's status is true only when
     * deleteMember also removed the identity record, so shared users report false. Groups follow
     * without events. An EventDispatchException leaves the loop, with earlier members already
     * removed.
     */
    public void deleteAllMembers() throws EventDispatchException {
        List<OrganizationMember> users = orgMemberDao.getAllOrgUsers(organizationId);
        for (OrganizationMember usr : users) {
            boolean success = false;
            try {
                if (deleteMember(usr, EnumMemberType.User)) {
                    success = true;
                }
            } finally {
                Event event = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/delete")
                        .fromSource(usr)
                        .withStatus(success)
                        .build();
                EventHelper.getInstance().postTransactionalEvent(event);
            }
        }
        List<OrganizationMember> groups = orgMemberDao.getAllOrgGroups(organizationId);
        for (OrganizationMember grp : groups) {
            deleteMember(grp, EnumMemberType.Group);
        }
    }

    public void deleteAllMemberSources()
    {
        List<OrganizationMemberSource> orgMemberSources = orgMemberSourceDao.getByOrganizationId(organizationId);

        // Each association is checked, then removed, then its member source and LDAP provider are
        // deleted unless it is the shared system LDAP member source, which other organizations may
        // also be linked to.
        for (OrganizationMemberSource orgMemberSource : orgMemberSources) {
            final boolean isSystemMemberSource = orgMemberSource.getOrgId().equals(Constants.SYS_ORG_ID);
            if (isSystemMemberSource) {
                // Cannot delete system member source. Only members can be deleted.
                throw new LMException("OrgMemberProvider.0", OrgMemberProvider.class);
            }

            // It is safe to delete the organization member source.
            deleteOrganizationMemberSource(orgMemberSource);

            if (!orgMemberSource.getMemberSourceId().equals(Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID)) {
                // It is safe to delete the member source.
                deleteMemberSourceProvider(memberSourceDao.getById(orgMemberSource.getMemberSourceId()));

                memberSourceDao.delete(orgMemberSource.getMemberSourceId());
            }
        }
    }

    /**
     * Only LDAP member sources have a provider row of their own to delete; other types are left
     * alone.
     */
    private void deleteMemberSourceProvider(MemberSource src) {
        if (src.getProviderType() == MemberProviderType.LDAP) {
            LdapProviderDao dao = new HibernateLdapProviderDao();
            dao.delete(src.getProviderId());
        }
    }

    /**
     * Looks the member up by identity id and type within this organization.
     */
    private void removeOrgMember(BaseObjectId memberId, EnumMemberType memberType) {
        OrganizationMember member = orgMemberDao.getOrganizationMember(organizationId,
                memberType,
                memberId);
        deleteMember(member, memberType);
    }

    /**
     * Missing members are skipped, so repeated removal by name does nothing more.
     */
    private void removeOrgMember(String memberName, EnumMemberType memberType) {
        OrganizationMember member = orgMemberDao.getByOrganizationTypeName(
                organizationId, memberType.getValue(), memberName);
        if (member != null) {
            deleteMember(member, memberType);
        }
    }

    /**
     * @param member
     * @param memberType
     * @return true if the member be deleted
     */
    private boolean deleteMember(OrganizationMember member, EnumMemberType memberType) {

        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            IdentityProviderType type = null;
            if (memberType == EnumMemberType.User) {
                type = getUser(member.getMemberId()).getProviderType();
            } else if (memberType == EnumMemberType.Group) {
                type = identityService.getGroupSpec(member.getOrgMemberId()).getProviderType();
            }

            boolean isShared = isMemberShared(member, memberType);
            // Both branches delete the same rows; the admin branch just refuses first when 2 or
            // fewer enabled local admins remain.
            if (isActiveLocalSystemAdmin(member)) {
                Role role = roleDao.get(Constants.ADMIN_ROLE_ID);
                long localAdmins = orgMemberDao.getEnabledLocalUsersCount(organizationId, role);
                if (localAdmins <= 2) {
                    throw new LastLocalSystemAdminException();
                }
                BaseObjectId orgUserId = member.getOrgMemberId();
                userPreferenceDao.deleteUserPreferenceByOrgMemeberId(orgUserId);
                orgMemberDao.delete(member);
            } else {
                BaseObjectId orgUserId = member.getOrgMemberId();
                userPreferenceDao.deleteUserPreferenceByOrgMemeberId(orgUserId);
                orgMemberDao.delete(member);
            }
            if (!isShared) {
                if (memberType == EnumMemberType.User) {
                    BaseObjectId userId = member.getMemberId();
                    identityService.deleteUser(userId, type);
                    conversation.commitTransaction();
                    return true;
                } else if (memberType == EnumMemberType.Group) {
                    BaseObjectId groupId = member.getMemberId();
                    identityService.deleteGroup(groupId, type);
                    conversation.commitTransaction();
                    return true;
                }
            }
            conversation.commitTransaction();
            return false;
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    /**
     * True only in the system organization, for an enabled user whose identity is not external.
     * The member's role is not examined.
     */
    private boolean isActiveLocalSystemAdmin(OrganizationMember member) {
        if (organizationId.equals(Constants.SYS_ORG_ID)
                && isUser(member)) {
            BaseObjectId userId = member.getMemberId();
            User user = getUser(userId);
            return !user.isExternal() && member.getIsEnabled();
        }
        return false;
    }

    /**
     * Identities from the system LDAP member source count as shared, so deleteMember keeps them
     * and drops only the membership. A missing group counts as not shared.
     */
    private boolean isMemberShared(OrganizationMember member, EnumMemberType memberType) {
        if (memberType == EnumMemberType.User) {
            BaseObjectId userId = member.getMemberId();
            User user = identityService.getUser(userId);
            return Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID.equals(user.getSourceId());
        } else if (memberType == EnumMemberType.Group) {
            BaseObjectId groupId = member.getMemberId();
            Group grp = identityService.getGroup(groupId);
            return grp != null && Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID.equals(grp.getSourceId());
        }
        return false;
    }

    /**
     * The spec must target this organization. A role is required unless this is the system
     * organization, where the group is stored with a null role. The identity group is found or
     * created per provider type, so the same directory group imported into several organizations
     * shares one identity record. A group already imported here is refused, and stranded status is
     * recomputed after commit.
     */
    public IOrganizationGroup importGroup(GroupSpec groupSpec) throws NamingException {
        // group must be imported to current org
        if (groupSpec.getOrgEntityRef() == null
                || !organizationId.equals(BaseObjectId.from(groupSpec.getOrgEntityRef()))) {
            throw new OrgMemberImportException("IMPORT_OTHER_ORGANIZATION_GROUP", this.getClass());
        }

        Role groupRole = null;
        if (groupSpec.getRoleEntityRef() == null) {
            // org role is not set
            if (!organizationId.equals(Constants.SYS_ORG_ID)) {
                throw new OrgMemberImportException("GROUP_IMPORT_NO_VALID_ROLE", this.getClass());
            } else {
                // System Org is a special case and is allowed to import a group without a role
                BaseObjectId roleId = Constants.ADMIN_ROLE_ID;
            }
        } else {
            BaseObjectId roleId = BaseObjectId.from(groupSpec.getRoleEntityRef());
            groupRole = roleDao.get(roleId);
            if (groupRole == null) {
                throw new OrgMemberImportException("GROUP_IMPORT_NO_VALID_ROLE", this.getClass());
            }
        }
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        OrganizationMember orgGroup = null;
        try {
            BaseObjectId groupId = null;
            // INTEGRATED groups must come from a source attached to this organization and are
            // matched by source plus name in source. SAML groups are matched by name under the
            // organization's SAML provider, which must exist.
            switch (groupSpec.getProviderType()) {
                case INTEGRATED:
                    BaseObjectId sourceId = BaseObjectId.from(groupSpec.getSourceEntityRef());
                    if (!isValidSource(sourceId)) {
                        throw new OrgMemberImportException("IMPORT_NOT_ASSOCIATED_SOURCE", this.getClass());
                    }
                    Group group = identityService.findGroupByNameInSource(sourceId,
                            groupSpec.getNameInSource());
                    if (group == null) {
                        // new group
                        groupId = identityService.insertGroup(groupSpec);
                    } else {
                        groupId = group.getId();
                    }
                    break;
                case SAML:
                    IdentityProvider idp = identityProviderService.getIdentityProvider(organizationId,
                            IdentityProviderType.SAML);
                    if (idp == null) {
                        throw new OrgMemberImportException("IMPORT_SAML_NOT_ENABLED", this.getClass());
                    }
                    FederatedGroupModel fGroup = identityService.getFederatedGroup(idp.getId(),
                            groupSpec.getName());
                    if (fGroup == null) {
                        groupId = identityService.insertGroup(groupSpec);
                    } else {
                        groupId = fGroup.getId();
                    }
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"",
                            groupSpec.getProviderType()));
            }
            // check if the group is imported
            orgGroup = orgMemberDao.getOrganizationGroup(organizationId, groupId);
            if (orgGroup != null) {
                throw new OrgMemberImportException("GROUP_IMPORTED_ALREADY", this.getClass());
            } else {
                orgGroup = insertOrganizationGroup(groupId, groupSpec.getName(), groupRole);
            }
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
        if (orgGroup == null) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "ERROR_CREATING_USER"));
        } else {
            IOrganizationGroup cOrgGroup =
                    new COrganizationMember(orgGroup.getOrgMemberId(), EnumMemberType.Group);
            updateOrgStrandedUserStatus();
            return cOrgGroup;
        }
    }

    /**
     * Builds and saves a Group member row, marked in sync; the role may be null for the system
     * organization.
     */
    private OrganizationMember insertOrganizationGroup(BaseObjectId groupId, String groupName, Role groupRole) {
        OrganizationMember organizationGroup = new OrganizationMember();
        organizationGroup.setOrg(organization);
        organizationGroup.setMemberId(groupId);
        organizationGroup.setMemberType(EnumMemberType.Group.getValue());
        organizationGroup.setMemberName(groupName);
        organizationGroup.setRole(groupRole);
        organizationGroup.setInSync(true);
        orgMemberDao.insertOrUpdate(organizationGroup);
        return organizationGroup;
    }

    /**
     * The user's source must be attached to this organization and must exist. Importability then
     * depends only on membership in an imported LDAP group, so local-source users are never
     * importable this way.
     */
    private boolean isUserImportable(UserSpec userInfo) throws NamingException {
        final BaseObjectId sourceId = BaseObjectId.from(userInfo.getSourceEntityRef());
        if (!isValidSource(sourceId)) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "IMPORT_NOT_ASSOCIATED_SOURCE"));
        }

        final MemberSource source = memberSourceDao.getById(sourceId);
        if (source == null) {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "USER_SOURCE_IS_UNAVAILABLE"));
        }

        return isUserInValidGroup(source, userInfo.getNameInSource());
    }

    /**
     * A disabled member is refused at once. The lock check may throw or clear an expired lock. A
     * direct role admits the member. Without one, access depends on current group membership in
     * the source directory.
     */
    private boolean isExistingUserStillAllowedIn(OrganizationMember orgUser)
    throws NamingException, LMUserLockoutException {
        assert (isUser(orgUser));
        if (!orgUser.getIsEnabled()) {
            return false;
        }

        checkAndResetLockStatus(orgUser);

        // check role mapping
        Role role = orgUser.getRole();
        if (role == null) {
            OrganizationMemberSource orgSource = findMemberSource(orgUser);
            if (orgSource == null) {
                throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                        "USER_SOURCE_IS_UNAVAILABLE"));
            }
            MemberSource source = memberSourceDao.getById(orgSource.getMemberSourceId());
            String nameInSource = findNameInSource(orgUser);
            // only LDAP users can be invalid
            return isUserInValidGroup(source, nameInSource);
        } else {
            return true;
        }
    }

    /**
     * Compares the LDAP group ObjectIdentifier values for the user with the names in source of
     * groups imported into this organization from the same source. For example, if LDAP returns G1
     * and G2 and only G2 was imported, the result is true. No groups or a LOCAL source give false;
     * other types throw.
     */
    private boolean isUserInValidGroup(MemberSource source, String nameInSource) throws NamingException {
        if (source.getProviderType() == MemberProviderType.LDAP) {
            LdapProviderImpl ldap = getLdapContext(source);
            List<LdapGroupInfo> ldapGroups = ldap.getGroupsForUser(nameInSource);
            if (ldapGroups == null || ldapGroups.size() == 0)
            {
                return false;
            }
            List<String> namesInSource = convertLdapGroupIds(ldapGroups);
            List<OrganizationMember> organizationGroups =
                    orgMemberDao.getOrganizationGroups(organizationId, source.getId(), namesInSource);
            return organizationGroups.size() > 0;
        } else if (source.getProviderType() == MemberProviderType.LOCAL) {
            return false;
        } else {
            throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "UNSUPPORTED_USER_SOURCE_TYPE"));
        }
    }

    /**
     * Collects each group's ObjectIdentifier in LDAP order for the DAO name match.
     */
    private List<String> convertLdapGroupIds(List<LdapGroupInfo> ldapGroups) {
        List<String> namesInSource = new LinkedList<String>();
        for (LdapGroupInfo ldapGroup : ldapGroups) {
            namesInSource.add(ldapGroup.ObjectIdentifier);
        }
        return namesInSource;
    }

    /**
     * A name already used by a non-stranded member is refused. The identity user is then found or
     * created per provider type. By identity id: a stranded member is un-stranded and given the
     * spec's role; an existing member is refused; otherwise a new row is inserted, synced and
     * given default preferences. A database constraint violation becomes LMDuplicateNameException.
     */
    public IOrganizationUser importUser(final UserSpec userSpec) throws NamingException {

        if (userSpec.getOrgEntityRef() == null
                || !organizationId.equals(BaseObjectId.from(userSpec.getOrgEntityRef()))) {
            throw new OrgMemberImportException("IMPORT_OTHER_ORGANIZATION_USER", this.getClass());
        }

        OrganizationMember orgUser = null;
        final Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            BaseObjectId userId = null;

            orgUser = orgMemberDao.getOrganizationUser(organizationId, userSpec.getName());
            if ((orgUser != null) &&
                    (orgUser.getIsStranded() == false)) {
                throw new LMDuplicateNameException(EnumMemberType.User.toString(), userSpec.getName());
            }

            // INTEGRATED users must come from an attached source and are matched by source plus
            // name in source. SAML users are matched by name under the organization's SAML
            // provider, which must exist.
            switch (userSpec.getProviderType()) {
                case INTEGRATED:
                    BaseObjectId userSourceId = BaseObjectId.from(userSpec.getSourceEntityRef());
                    if (!isValidSource(userSourceId)) {
                        throw new OrgMemberImportException("IMPORT_NOT_ASSOCIATED_SOURCE", this.getClass());
                    }

                    IntegratedUserModel iUser = identityService.findIntegratedUserBySourceAndNameInSource(userSourceId,
                            userSpec.getNameInSource());
                    if (iUser == null) {
                        // this is a new user
                        List<User> usersByName = identityService.getUsersByUserName(userSourceId,
                                userSpec.getName());
                        if (!usersByName.isEmpty() && (orgUser != null)) {
                            // integrated user record is getting deleted and its orgMember is getting deleted,
                            // but at the same time trying to import a user into the same org with the same name.
                            throw new LMDuplicateNameException(EnumMemberType.User.toString(),
                                    userSpec.getName());
                        }
                        // A new identity user is built from the spec with a new token key, and the
                        // id the service returns becomes the member's identity id.
                        iUser = convertToUser(userSpec);
                        userId = identityService.insertUser(iUser);
                    } else {
                        // the user is imported to other orgs too
                        userId = iUser.getUserId();
                    }
                    break;
                case SAML:
                    IdentityProvider idp = identityProviderService.getIdentityProvider(organizationId,
                            IdentityProviderType.SAML);
                    if (idp == null) {
                        throw new OrgMemberImportException("IMPORT_SAML_NOT_ENABLED", this.getClass());
                    }
                    FederatedUserModel fUser = identityService.getFederatedUser(idp.getId(), userSpec.getName());
                    if (fUser == null) {
                        // this is a new user
                        userId = identityService.insertUser(userSpec);
                    } else {
                        // the user is imported to other orgs too
                        userId = fUser.getId();
                    }
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"",
                            userSpec.getProviderType()));
            }

            // check if the user is imported first
            orgUser = orgMemberDao.getOrganizationUser(organizationId, userId);
            if (orgUser != null && orgUser.getIsStranded()) {
                // a stranded user
                orgUser.setIsStranded(false);
                // Re-import of a stranded member sets the role and commits; it skips the sync and
                // default preferences given to new members.
                orgUser.setRole(roleDao.get(BaseObjectId.from(userSpec.getRoleEntityRef())));
                conversation.commitTransaction();
            } else if (orgUser != null) {
                throw new OrgMemberImportException("USER_IMPORTED_ALREADY", this.getClass());
            } else {
                // new non-stranded user
                orgUser = insertOrganizationUser(userId, userSpec);
                syncOrgUserWithSource(orgUser);
                setDefaultUserPreferences(orgUser);
                conversation.commitTransaction();
            }
        } catch (final ConstraintViolationException ex) {
            wrapAndLogConstraintException(ex);
        } finally {
            conversation.rollBackTransactionIfActive();
        }

        if (orgUser == null) {
            throw new OrgMemberImportException("ERROR_IMPORTING_USER", this.getClass());
        } else {
            return new COrganizationMember(orgUser.getOrgMemberId(), EnumMemberType.User);
        }
    }


    /**
     * Creates a local user with a hashed password in the organization's LOCAL member source. The
     * identity record, membership, preferences and creation event share one transaction, so a
     * dispatch failure rolls all of them back. The outer finally posts a failed creation event,
     * outside a transaction, whenever success stays false, including when the local source is
     * missing.
     */
    public IOrganizationUser createUser(final UserSpec spec, char[] password) throws NamingException {
        boolean success = false;
        IntegratedUserModel user = null;
        OrganizationMember orgUser = null;
        Event event = null;

        try {
            final MemberSource localSource = getLocalMemberSource();
            if (localSource == null) {
                throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                        "ORGANIZATION_NO_LOCAL_SOURCE"));
            }

            final Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
                user = createLocalUser(localSource.getId(), spec, String.valueOf(password));
                identityService.insertUser(user);
                orgUser = insertOrganizationUser(user.getUserId(), spec);
                setDefaultUserPreferences(orgUser);

                // create the event
                event = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/create")
                        .fromSource(user)
                        .fromSource(orgUser)
                        .withStatus(true)
                        .build();

                EventHelper.getInstance().postTransactionalEvent(event);
                conversation.commitTransaction();
                success = true;

            } catch (EventDispatchException e) {
                log.error(e, "Error posting user creation event");
                if (e.getCause() instanceof ConstraintViolationException) {
                    wrapAndLogConstraintException((ConstraintViolationException) e.getCause());
                }
                throw new InternalServerErrorException(e, MessageId.EVENT_DISPATCH_ERROR, event);
            } catch (final ConstraintViolationException ex) {
                wrapAndLogConstraintException(ex);
            } finally {
                conversation.rollBackTransactionIfActive();
            }

            if (user == null || orgUser == null) {
                success = false;
                throw new NamingException(S.localize("com.vmware.ssdc.backend.usermanagement.messagebundle",
                        "ERROR_CREATING_USER"));
            }
            return new COrganizationMember(orgUser.getOrgMemberId(), EnumMemberType.User);
        } finally {
            if (!success) {
                event = new UserEventBuilder()
                        .eventOfType("com/vmware/vcloud/event/user/create")
                        .fromSource(user)
                        .fromSource(orgUser)
                        .withStatus(false)
                        .build();

                try {
                    EventHelper.getInstance().postEvent(event);
                } catch (EventDispatchException e) {
                    log.error(e, "Error posting user creation failure event");
                }
            }
        }
    }

    /**
     * Uses the same system-organization exemption as onAuthenticationFailure. With no lock time,
     * nothing happens. A lock older than the policy interval is cleared, with a lock_expired
     * event. A lock still in force throws LMUserLockoutException.
     */
    private void checkAndResetLockStatus(final OrganizationMember orgUser) throws LMUserLockoutException {
        assert (isUser(orgUser));

        if (Constants.SYS_ORG_ID.equals(orgUser.getOrg().getOrgId()) &&
                !securityManager.getSystemPasswordPolicySettings().isAdminAccountCanLockout()) {
            return;
        }

        if (orgUser.getLockoutTime() == null) {
            return;
        }

        final IOrganizationUser cOrgUser = new COrganizationMember(orgUser.getOrgMemberId(), EnumMemberType.User);
        final OrgPasswordPolicySettings passwordPolicy = getOrgPasswordPolicySettings();

        if (cOrgUser.getIsLockExpired(passwordPolicy.getAccountLockoutIntervalMinutes())) {
            // The lock has expired.  Reset the locked state and invalid login counter.
            expireUserLock(orgUser.getOrgMemberId());
        } else {
            // The lock has not expired.
            throw new LMUserLockoutException();
        }
    }


    /**
     * Unlock the user identified by the given org member id. The user is unlocked from the system.
     *
     * @param userOrgMemberId Org member id of the user to be unlocked.
     */
    public void unlockUser(final BaseObjectId userOrgMemberId) {
        // The lock_expired event is posted from the finally block, so it goes out with status
        // false if the update throws.
        boolean status = false;
        final OrganizationMember orgUser = orgMemberDao.get(userOrgMemberId);

        try {
            // Perform lock expiration operations.
            orgUser.setLockoutTime(null);
            orgUser.setBadLogins(0);
            orgMemberDao.update(orgUser);
            status = true;
        } finally {
            // Post an event for user lock expiration.
            userLockExpired(orgUser, status);
        }
    }

    /**
     * Does the same as unlockUser but is private, and is reached only from checkAndResetLockStatus
     * when the policy interval has passed.
     */
    private void expireUserLock(final BaseObjectId userOrgMemberId) {
        boolean status = false;
        final OrganizationMember orgUser = orgMemberDao.get(userOrgMemberId);

        try {
            // Perform lock expiration operations.
            orgUser.setLockoutTime(null);
            orgUser.setBadLogins(0);
            orgMemberDao.update(orgUser);
            status = true;
        } finally {
            // Post an event for user lock expiration.
            userLockExpired(orgUser, status);
        }
    }

    /**
     * Each user's event is posted on its own, and a failure is only logged, so one bad entry does
     * not stop the rest. A null collection is ignored.
     */
    public void userLockExpired(final Collection<OrganizationMember> users, boolean status) {
        if (users != null) {
            for (OrganizationMember user : users) {
                assert (isUser(user));
                try {
                    userLockExpired(user, status);
                } catch (Exception e) {
                    log.error(e, "Failed to post user lock expired event {0}", user.getMemberId());
                }
            }
        }
    }

    /**
     * Builds the lock_expired audit event, adds org and user context, and posts it in its own
     * transaction.
     */
    private void userLockExpired(final OrganizationMember orgUser, boolean status) {
        assert (isUser(orgUser));
        final Event auditEvent = new UserEventBuilder()
                .eventOfType("com/vmware/vcloud/event/user/lock_expired")
                .fromSource(orgUser)
                .withStatus(status)
                .build();

        setOrgAndUserInfo(auditEvent, orgUser);
        postEvent(auditEvent);
    }

    /**
     * Always throws LMDuplicateNameException after logging the constraint name, so code after a
     * call to it in a catch block is never reached.
     */
    private void wrapAndLogConstraintException(final ConstraintViolationException ex) {
        log.debug(ex, "Database constraint violation: {0}", ex.getConstraintName());
        throw new LMDuplicateNameException("OrgMemberProvider.13", this.getClass());
    }

    /**
     * Empties the LDAP cache so that changes made to users and groups are reflected upon next login.
     */
    public void purgeLdapCache() {
        // The next getLdapContext call for each provider reloads the LDAP spec and connects again.
        // The dropped providers get no other call here.
        ldapMap.clear();
    }

    /**
     * New user rows get the organization's default stored and deployed VM quotas and the role
     * named by the spec's role reference. The login paths set that reference to the invalid-role
     * placeholder.
     */
    private OrganizationMember insertOrganizationUser(
            BaseObjectId userId, UserSpec spec) {
        final int storedVmQuota = organization.getDefStoredVmQuota();
        final int deployedVmQuota = organization.getDefDeployedVmQuota();
        OrganizationMember orgUser = new OrganizationMember();
        orgUser.setOrg(organization);
        orgUser.setDeployedVmQuota(deployedVmQuota);
        orgUser.setStoredVmQuota(storedVmQuota);
        orgUser.setMemberId(userId);
        orgUser.setMemberName(spec.getName());
        orgUser.setMemberType(EnumMemberType.User.getValue());
        orgUser.setRole(roleDao.get(BaseObjectId.from(spec.getRoleEntityRef())));
        orgUser.setInSync(true);
        orgUser.setIsEnabled(spec.isEnabled());
        orgUser.setDescription(spec.getDescription());
        orgMemberDao.insertOrUpdate(orgUser);
        return orgUser;
    }

    /**
     * Defaults: start page 0, 10 items per page, and deployment and storage lease alerts 7200
     * seconds ahead.
     */
    private void setDefaultUserPreferences(OrganizationMember orgUser) {
        assert (isUser(orgUser));
        OrganizationUserPreference preference = new OrganizationUserPreference();
        preference.setOrgUserId(orgUser.getOrgMemberId());
        preference.setStartPage(0);
        preference.setNumberOfItems(10);
        // two hours, in seconds
        preference.setDeploymentLeaseAlertTime(7200);
        preference.setStorageLeaseAlertTime(7200);

        userPreferenceDao.insertOrUpdate(preference);
    }

    /**
     * The organization's local store is the LOCAL member source whose provider id is the
     * organization id itself.
     */
    private MemberSource getLocalMemberSource() {
        return memberSourceDao
                .getByProviderIdAndType(organizationId, MemberProviderType.LOCAL);
    }

    /**
     * The user name serves as both username and name in source. The password is stored only as a
     * Crypto.ComputeHash digest, null contact fields become empty strings, and the user is marked
     * not external.
     */
    private IntegratedUserModel createLocalUser(BaseObjectId sourceId, UserSpec spec, String password) {
        IntegratedUserModel user = new IntegratedUserModel();
        user.setSourceId(sourceId);
        user.setNameInSource(spec.getName());
        user.setUsername(spec.getName());
        user.setPassword(Crypto.ComputeHash(password));
        user.setEmail(StringUtils.defaultString(spec.getEmail()));
        user.setFullname(StringUtils.defaultString(spec.getFullname()));
        user.setPhone(StringUtils.defaultString(spec.getPhoneNumber()));
        user.setIm(StringUtils.defaultString(spec.getIm()));
        user.setExternal(false);
        user.setTokenKey(PasswordUtil.generateUserToken());
        return user;
    }

    /**
     * Unlike createLocalUser, the name in source comes from the directory entry and may differ
     * from the username. External flag and alert settings are copied from the search result, and
     * no password is set.
     */
    private IntegratedUserModel convertToUser(UserSpec userSpec) {
        IntegratedUserModel user = new IntegratedUserModel();
        BaseObjectId sourceId = BaseObjectId.from(userSpec.getSourceEntityRef());
        user.setSourceId(sourceId);
        user.setNameInSource(userSpec.getNameInSource());
        user.setUsername(userSpec.getName());
        user.setEmail(StringUtils.defaultString(userSpec.getEmail()));
        user.setFullname(StringUtils.defaultString(userSpec.getFullname()));
        user.setPhone(StringUtils.defaultString(userSpec.getPhoneNumber()));
        user.setIm(StringUtils.defaultString(userSpec.getIm()));
        user.setExternal(userSpec.isExternal());
        user.setAlertEmail(userSpec.getAlertEmail());
        user.setEnableAlerts(userSpec.isAlertEnabled());
        user.setSubjectPrefix(userSpec.getAlertEmailPrefix());
        user.setTokenKey(PasswordUtil.generateUserToken());
        return user;
    }

    /**
     * Scans this organization's associations for one whose global member source id matches. Import
     * paths use it to refuse sources that are not attached.
     */
    private boolean isValidSource(BaseObjectId sourceId) {
        for (OrganizationMemberSource src : orgMemberSourceDao.getByOrganizationId(organizationId)) {
            if (sourceId.equals(src.getMemberSourceId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the stored numeric member type to the enum; isUser and isGroup compare against it,
     * mainly inside assertions.
     */
    public static EnumMemberType getMemberType(final OrganizationMember orgMember) {
        return EnumMemberType.getEnum(orgMember.getMemberType());
    }

    public static boolean isUser(final OrganizationMember orgMember) {
        return EnumMemberType.User.equals((getMemberType(orgMember)));
    }

    public static boolean isGroup(final OrganizationMember orgMember) {
        return EnumMemberType.Group.equals((getMemberType(orgMember)));
    }

    /**
     * Identity-service lookup by identity id; deleteMember, isActiveLocalSystemAdmin and the name
     * and source helpers use it for users.
     */
    private User getUser(final BaseObjectId userId) {
        return identityService.getUser(userId);
    }
}
