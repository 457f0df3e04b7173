/*
 * Reads users and groups from an LDAP directory through one shared JNDI LdapContext and turns the
 * returned objects into ILdapUser and ILdapGroup values using an LdapAttributeMapper. The
 * constructor builds a private environment table from the spec. connect must succeed before any
 * lookup, because search rejects a null context. Lookups build OR filters from lists of values,
 * split long lists into chunks of maxResults, and all pass through the synchronized search method,
 * which pages results unless paging is disabled. Group membership and sync-time update and delete
 * state are kept in per-instance caches that are changed under the object's lock.
 */
package com.vmware.ssdc.backendbase.ldap;

import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.GROUP_NAME;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.GROUP_OBJECT_IDENTIFIER;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USERNAME;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_DISPLAY_NAME;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_EMAIL;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_GIVEN_NAME;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_OBJECT_IDENTIFIER;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_SURNAME;
import static com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute.USER_TELEPHONE;

import com.sun.jndi.ldap.LdapCtxFactory;
import com.vmware.ssdc.backendbase.interfaces.LdapGroupInfo;
import com.vmware.ssdc.backendbase.interfaces.LdapUserInfo;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapGroup;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapProvider;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapUser;
import com.vmware.ssdc.backendbase.ldap.loginmodule.PasswordCredential;
import com.vmware.ssdc.backendbase.ldap.loginmodule.VcloudLdapLoginModulePrincipal;
import com.vmware.ssdc.backendbase.usermanagement.AbstractContext;
import com.vmware.ssdc.util.Converter;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.util.LString;
import com.vmware.ssdc.util.LocaleManagerService;
import com.vmware.ssdc.util.S;
import com.vmware.ssdc.util.StringHelper;
import com.vmware.ssdc.util.collections.CollectionUtils;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapGroupAttributes;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestAttribute;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestResult;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.api.presentation.entity.system.LdapUserAttributes;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

/**
 * Provides methods for reading information from an LDAP store. Turns LDAP attributes into a 
 * ILdapUser or ILdapGroup. 
 */
public class LdapProviderImpl extends AbstractContext implements ILdapProvider {
    private static Logger logger = LoggerHelper.getLogger(LdapProviderImpl.class.getName());
    
    /**
     * Environment key under which createEnvironmentTable stores this provider instance, so code
     * that receives the environment table can reach the provider that created it.
     */
    public final static String LDAP_PROVIDER = "com.vmware.ssdc.backend.ldap.ldapProvider";
    /**
     * Environment key for the attribute mapper, which the constructor adds to env after the table
     * is built.
     */
    protected final static String LDAP_ATTRIBUTE_MAPPER = "com.vmware.ssdc.backend.ldap.ldapAttributeMapper";

    /**
     * Fixed log messages written with the exceptions caught in connect and the two
     * testLdapSettings methods.
     */
    private static final String LOGIN_ERROR = "Error logging into LDAP.";
    private static final String NAMING_ERROR = "LDAP testing exception.";
    private static final String SEARCH_ERROR = "LDAP search error.";
    private static final String GENERAL_ERROR = "LDAP error.";

    // The name used as the key to look up the JAAS login configuration
    private static final String APP_NAME = "vcloud";

    /**
     * JNDI property that lists the attributes the LDAP provider returns as byte arrays instead of
     * strings; createEnvironmentTable sets it to tokenGroups, objectGUID and objectSid.
     */
    private final static String LDAP_BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";

    /**
     * JNDI property naming the SASL realm, set from provider.getRealm() when a realm is
     * configured.
     */
    private final static String SASL_KERBEROS_REALM = "java.naming.security.sasl.realm";
    /**
     * JNDI property holding the class name of the socket factory used for SSL connections.
     */
    private final static String LDAP_SSL_SOCKET_FACTORY = "java.naming.ldap.factory.socket";

    /**
     * Sentinel member source with id -1, used by the constructors that take no member source;
     * searchGroupsInternal and searchUsersInternal return empty lists when memberSourceId equals
     * it.
     */
    private static final BaseObjectId INVALID_MEMBER_SOURCE_ID = new BaseObjectId(-1);
    
    /**
     * Result cap for the group search on the back-link path of getGroupsForSingleUser.
     */
    private final int maxUserGroups;
    /**
     * Result cap for most searches and the chunk size in chunkedSearch; a value of 0 makes
     * chunkedSearch send all values in one chunk.
     */
    private final int maxResults;
    /**
     * Result cap for the user search in testGetUser, used by the no-argument testLdapSettings.
     */
    private final static int USER_SEARCH_TEST_SIZE = 10;

    /**
     * Resolved groups per user, keyed by the user's object identifier with case-sensitive keys;
     * resetUserCache does not clear it.
     */
    private final Map<String, List<ILdapGroup>> userGroupsCache = new HashMap<String, List<ILdapGroup>>();

    /**
     * Result of findParentGroups per membership identifier, so each identifier is queried once
     * during group traversal at sync time.
     */
    private final Map<String, List<ILdapGroup>> parentGroupsCache = new HashMap<String, List<ILdapGroup>>();

    /**
     * Object identifiers already found missing from the directory; case-insensitive, and not final
     * because resetUserCache replaces it.
     */
    private Set<String> deletedUsersCache = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Users already found by object identifier, case-insensitive; getUpdatedUsers answers from it
     * before querying the directory.
     */
    private Map<String, ILdapUser> updatedUsersCache = new TreeMap<String, ILdapUser>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Group counterparts of the two user caches; setUserSearchBase does not reset them.
     */
    private final Set<String> deletedGroupsCache = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ILdapGroup> updatedGroupsCache = new TreeMap<String, ILdapGroup>(String.CASE_INSENSITIVE_ORDER);

    private final LdapAttributeMapper attributeMapper;
    
    /**
     * Set by connect and read by search, which throws UninitializedLdapContextException while it
     * is null.
     */
    private LdapContext ldapContext;
    
    /**
     * Working LdapSpec that connection setup and searches read; setUserSearchBase and
     * resetSearchBases change its search bases.
     */
    private final LdapSpec provider;
    /**
     * Environment table used to create contexts; connect with simple authentication also stores
     * the configured principal and password in it.
     */
    private final Hashtable<String, Object> env;

    private final BaseObjectId memberSourceId;
    
    @Deprecated
    public LdapProviderImpl(LdapSpec spec) {
        // Deprecated form with no member source and an empty parent environment.
        this(INVALID_MEMBER_SOURCE_ID, spec, new Hashtable<String, Object>());
    }

    /**
     * Creates a LdapProvider without a member source. The tracker argument is ignored.
     */
    public LdapProviderImpl(LdapSpec spec, Object tracker) {
        this(INVALID_MEMBER_SOURCE_ID, spec, new Hashtable<String, Object>());
    }
    
    /**
     * Creates a LdapProvider based on the settings in spec.
     * 
     * @param memberSourceId the member source which the provider will use. 
     * @param spec the settings for connecting to the LDAP server.
     */
    public LdapProviderImpl(BaseObjectId memberSourceId, LdapSpec spec) {
        this(memberSourceId, spec, new Hashtable<String, Object>());
    }
    
    /**
     * Creates a LdapProvider based on the settings in ldapSpec.
     * 
     * @param memberSourceId the member source which the provider will use.
     * @param ldapSpec the settings for connecting to the LDAP server.
     * @param originalEnv the parent's environment table. Its key name / values are copied
     *                    into the LdapProvider environment.
     */
    public LdapProviderImpl(BaseObjectId memberSourceId, LdapSpec ldapSpec, 
                            Hashtable<String, Object> originalEnv) {
        this.memberSourceId = memberSourceId;
        this.provider = LdapUtility.cloneLdapSpec(ldapSpec);
        // provider must be assigned before this call, because createEnvironmentTable reads
        // hostname, realm, SSL and authentication settings from it.
        this.env = createEnvironmentTable(originalEnv, provider);
        this.attributeMapper = LdapUtility.convertLdapProviderToMapper(provider);
        this.maxResults = provider.getMaxResults();
        this.maxUserGroups = provider.getMaxUserGroups();
        
        // The mapper goes into the same table that contexts are later created from, so it is
        // present for every connection this provider opens.
        env.put(LDAP_ATTRIBUTE_MAPPER, attributeMapper);
    }

    /**
     * Connect to the LDAP store, using a simple bind or a SASL login depending on the
     * configured authentication type.
     * 
     * @throws NamingException
     * @throws LoginException
     */
    public synchronized void connect() throws NamingException, LoginException {
        // An empty hostname fails before any context is created; createEnvironmentTable sets
        // PROVIDER_URL only when the hostname is non-null.
        if (StringUtils.isEmpty(provider.getHostname())) {
            throw new LMException("LDAP_HOSTNAME_EMPTY", LdapProviderImpl.class);
        }

        try {
            // Simple authentication binds with the configured user name and password; every other
            // mechanism goes through a JAAS login and a SASL bind.
            if (provider.getAuthenticationType() == LdapAuthenticationMechanism.SIMPLE) {
                // The shared env is passed, so the configured principal and password written by
                // createSimpleLoginLdapContext stay in env for later context creation.
                this.ldapContext = createSimpleLoginLdapContext(env, provider.getUserName(), 
                                                                provider.getPassword());
            } else {
                this.ldapContext = createSaslLdapContext(env);
            }

        } catch (LoginException e) {
            logger.error(e, LOGIN_ERROR);
            throw e;
        } catch (NamingException e) {
            logger.error(e, LOGIN_ERROR);
            throw e;
        }

        // Turns a missing context into a NamingException, so callers get one exception type for
        // failed connections.
        if (this.ldapContext == null) {
            logger.error("Error connecting to LDAP.");
            throw new NamingException();
        }
    }

    /**
     * Closes the context opened by connect; the field still refers to it afterwards.
     */
    public synchronized void disconnect() throws NamingException {
            ldapContext.close();

    }
    
    
     /**
     * Test via connect and disconnect.
     * 
     * @return true if connection test is successful, otherwise false.
     */
    public boolean testConnection() {
        // Any NamingException or LoginException from connecting or closing is reported as false
        // instead of being thrown.
        try {
            connect();
            disconnect();
            return true;
        } catch (NamingException ex) {
            return false;
        } catch (LoginException ex) {
            return false;
        }
    }

    /**
     * Performs the LDAP settings test for the given user name. Looks up the user and the first of
     * its groups and reports, per mapped attribute, whether a value could be read.
     * 
     * @return List<LdapSettingsTestResults> sorted by attribute.
     * @throws Exception NamingExceptions, LoginExceptions, LdapSearchExceptions, or 
     * IllegalArgumentExceptions
     */

    public List<LdapSettingsTestResult> testLdapSettings(String username) throws Exception {
        // Connects, looks up the user, fills in user rows and then group rows from the user's
        // first group, and disconnects; unlike the no-argument form, group rows are not required
        // for user rows to be filled.
        try {
            connect();

            // Starting from a blank row for every attribute ensures the result lists each
            // attribute even when the user or its groups are not found; those rows stay
            // unsuccessful.
            Map<LdapSettingsTestAttribute, LdapSettingsTestResult> results =
                createBlankTestResultsMap();

            // The name is escaped and gets a trailing wildcard, so "jdoe" searches for "jdoe*"; if
            // that also matches "jdoe2", getUserByUsername throws LdapSearchException because the
            // match is not unique.
            ILdapUser user = getUserByUsername(createSearchPattern(username, true));
            if (user != null) {
                populateUserTestResults(user,results);
                List<ILdapGroup> groups = getGroupsForUser(user);

                // Only the first group is used to check the group attribute mapping.
                if ((groups != null) && (groups.size() > 0)) {
                    ILdapGroup group = groups.get(0);
                    populateGroupTestResults(group, results);
                }
            }

            disconnect();

            // results is a Hashtable, so values() has no useful order; sortTestResults puts the
            // rows in attribute order.
            ArrayList<LdapSettingsTestResult> resultsList =
                new ArrayList<LdapSettingsTestResult>(results.values());
            sortTestResults(resultsList);

            return resultsList;
        } catch (LoginException e) {
            logger.debug(e,LOGIN_ERROR);
            throw e;
        } catch (NamingException e) {
            logger.debug(e,NAMING_ERROR);
            throw e;
        } catch (LdapSearchException e) {
            logger.debug(e,SEARCH_ERROR);
            throw e;
        } catch (Exception e) {
            logger.debug(e,GENERAL_ERROR);
            throw e;
        }
    }

    /**
     * Performs the LDAP settings test. This method attempts to retrieve user and group data from
     * at most USER_SEARCH_TEST_SIZE users within the search base and reports, per mapped
     * attribute, whether a value could be read.
     * 
     * @return List<LdapSettingsTestResults> sorted by attribute.
     * @throws Exception NamingExceptions, LoginExceptions, LdapSearchExceptions, or 
     * IllegalArgumentExceptions
     */
    public List<LdapSettingsTestResult> testLdapSettings() throws Exception {
        try {
            connect();
            Map<LdapSettingsTestAttribute, LdapSettingsTestResult> results =
                createBlankTestResultsMap();

            // Reads at most USER_SEARCH_TEST_SIZE users of the configured user object class below
            // the search base.
            List<ILdapUser> users = testGetUser();
            for (ILdapUser user : users) {
                List<ILdapGroup> groups = getGroupsForUser(user);

                // User rows are written only for users that have at least one group, and each
                // later such user overwrites the rows of the one before.
                if ((groups != null) && (groups.size() > 0)) {
                    ILdapGroup group = groups.get(0);
                    populateUserTestResults(user, results);
                    populateGroupTestResults(group, results);
                }
            }

            // Still need to return test results even if we cannot return user groups.
            if (users.size() > 0) {
                // Overwrites the user rows with the first user's values, even if that user has no
                // groups. For example, with users A (no groups) and B (one group), the user rows
                // come from A and the group rows from B.
                populateUserTestResults(users.get(0), results);
            }

            disconnect();

            ArrayList<LdapSettingsTestResult> resultsList =
                new ArrayList<LdapSettingsTestResult>(results.values());
            sortTestResults(resultsList);

            return resultsList;
        } catch (LoginException e) {
            logger.debug(e,LOGIN_ERROR);
            throw e;
        } catch (NamingException e) {
            logger.debug(e,NAMING_ERROR);
            throw e;
        } catch (LdapSearchException e) {
            logger.debug(e,SEARCH_ERROR);
            throw e;
        } catch (Exception e) {
            logger.debug(e,GENERAL_ERROR);
            throw e;
        }
    }

    /**
     * Sorts test results in place into ascending order by attribute.
     * 
     * @param results List<LdapSettingsTestResult> to sort.
     */
    private void sortTestResults(List<LdapSettingsTestResult> results) {
        // Orders the rows by the natural ordering of LdapSettingsTestAttribute, so the output
        // order does not depend on the order of the map.
        Collections.sort(results, new Comparator<LdapSettingsTestResult>() {
            public int compare(LdapSettingsTestResult result1, LdapSettingsTestResult result2) {
                return result1.getAttribute().compareTo(result2.getAttribute());
            }
        });
    }

    private void populateUserTestResults(ILdapUser user,
        Map<LdapSettingsTestAttribute, LdapSettingsTestResult> results) {
        // Each row pairs the configured attribute name with the value read from the user;
        // createTestResult marks the row successful when that value is non-empty.
        LdapUserAttributes userAttr = provider.getUserAttributes();
        results.put(USER_DISPLAY_NAME,
            createTestResult(USER_DISPLAY_NAME,
                userAttr.getUserDisplayname(),
                user.getDisplayName()));

        results.put(USER_EMAIL,
            createTestResult(USER_EMAIL,
                userAttr.getUserEmail(),
                user.getEmail()));

        results.put(USER_GIVEN_NAME,
            createTestResult(USER_GIVEN_NAME,
                userAttr.getUserGivenname(),
                user.getGivenName()));

        results.put(USER_OBJECT_IDENTIFIER,
            createTestResult(USER_OBJECT_IDENTIFIER,
                userAttr.getUserObjectIdentifier(),
                user.getObjectIdentifier()));

        results.put(USER_SURNAME,
            createTestResult(USER_SURNAME,
                userAttr.getUserSurname(),
                user.getSurname()));

        results.put(USER_TELEPHONE,
            createTestResult(USER_TELEPHONE,
                userAttr.getUserTelephone(),
                user.getPhone()));

        results.put(USERNAME,
            createTestResult(USERNAME,
                userAttr.getUserName(),
                user.getUsername()));
    }

    private void populateGroupTestResults(ILdapGroup group,
        Map<LdapSettingsTestAttribute, LdapSettingsTestResult> results) {
        // Same as populateUserTestResults, for the configured group name and group object
        // identifier attributes.
        LdapGroupAttributes groupAttr = provider.getGroupAttributes();
        results.put(GROUP_NAME,
            createTestResult(GROUP_NAME,
                groupAttr.getGroupName(),
                group.getName()));

        results.put(GROUP_OBJECT_IDENTIFIER,
            createTestResult(GROUP_OBJECT_IDENTIFIER,
                groupAttr.getGroupObjectIdentifier(),
                group.getObjectIdentifier()));
    }

    private List<ILdapUser> testGetUser() {
        try {
            // If the user object class were "person", the filter would be
            // "(&(objectClass=person))".
            String filter =
                String.format("(&(%1$s=%2$s))", "objectClass",
                      getMapper().getUserObjectClass());
            List<Object> results = search(filter, getMapper().getAllUserAttributes(), 
                                          SearchControls.SUBTREE_SCOPE, USER_SEARCH_TEST_SIZE);

            return LdapUtility.convertMapsToUser(results, attributeMapper, this);
        } catch (NamingException e) {
            logger.error(e, "Error getting users by name from LDAP.");
            throw new LdapSearchException(e);
        }
    }

    private Map<LdapSettingsTestAttribute, LdapSettingsTestResult> createBlankTestResultsMap() {
        // Every row gets an empty result string, so createTestResult marks it unsuccessful until a
        // populate method replaces it.
        Map<LdapSettingsTestAttribute, LdapSettingsTestResult> results = new Hashtable<LdapSettingsTestAttribute, LdapSettingsTestResult>();

        LdapUserAttributes userAttr = provider.getUserAttributes();
        LdapGroupAttributes groupAttr = provider.getGroupAttributes();

        results.put(USER_DISPLAY_NAME,
            createTestResult(USER_DISPLAY_NAME,
                userAttr.getUserDisplayname(),
                ""));

        results.put(USER_EMAIL,
            createTestResult(USER_EMAIL,
                userAttr.getUserEmail(),
                ""));

        results.put(USER_GIVEN_NAME,
            createTestResult(USER_GIVEN_NAME,
                userAttr.getUserGivenname(),
                ""));

        results.put(USER_OBJECT_IDENTIFIER,
            createTestResult(USER_OBJECT_IDENTIFIER,
                userAttr.getUserObjectIdentifier(),
                ""));

        results.put(USER_SURNAME,
            createTestResult(USER_SURNAME,
                userAttr.getUserSurname(),
                ""));

        results.put(USER_TELEPHONE,
            createTestResult(USER_TELEPHONE,
                userAttr.getUserTelephone(),
                ""));

        results.put(USERNAME,
            createTestResult(USERNAME,
                userAttr.getUserName(),
                ""));

        results.put(GROUP_NAME,
            createTestResult(GROUP_NAME,
                groupAttr.getGroupName(),
                ""));

        results.put(GROUP_OBJECT_IDENTIFIER,
            createTestResult(GROUP_OBJECT_IDENTIFIER,
                groupAttr.getGroupObjectIdentifier(),
                ""));

        return results;
    }

    private LdapSettingsTestResult createTestResult(LdapSettingsTestAttribute attr,
                                                    String attributeValue,
                                                    String result) {
        LdapSettingsTestResult testResult = new LdapSettingsTestResult();
        testResult.setAttribute(attr);
        testResult.setAttributeValue(attributeValue);
        // A null or empty value marks the attribute as failed; any non-empty value counts as
        // success.
        testResult.setSuccessful(!StringUtils.isEmpty(result));
        testResult.setResult(result);

        return testResult;
    }

    /**
     * Builds a JAAS login context from the configured credentials, logs in, and creates the LDAP
     * context as the logged-in subject, so the SASL bind can use the credentials the login put on
     * the subject.
     */
    private LdapContext createSaslLdapContext(final Hashtable<String, Object> env)
        throws LoginException {
        LoginContext loginContext = null;
        try {
            char[] passwordChars = null;
            // A null configured password becomes a null char array in the PasswordCredential.
            if (provider.getPassword() != null) {
                passwordChars = provider.getPassword().toCharArray();
            }

            loginContext = createLoginContext(provider.getUserName(), passwordChars);
        } catch (LoginException e) {
            logger.debug(e,LOGIN_ERROR);
            throw e;
        }

        // A failed login throws LoginException, which connect logs and rethrows.
        loginContext.login();

        // run() cannot throw a checked NamingException, so a failure is logged and returned as
        // null, which the check below turns into a LoginException.
        LdapContext ctx = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<LdapContext>() {
            public LdapContext run() {
                try {
                    return createLdapContext(env);
                } catch (NamingException e) {
                    logger.error(e, "LDAP context creation error.");
                    return null;
                }
            }
        });

        if (ctx == null) {
            throw new LoginException();
        }
        
        return ctx;
    }

    /**
     * Creates a JAAS Login Context using vCloud Director's LDAP JAAS configuration.
     */
    private LoginContext createLoginContext(String userName, char[] password)
        throws LoginException {
        // No callback handler is given; the user name and password reach the login module through
        // the principal and private credential on the subject.
        return new LoginContext(APP_NAME, createSubject(userName, password, provider),
                null, new VCloudLoginConfiguration());
    }

    /**
     * The provider parameter hides the field of the same name; the callers pass the field.
     */
    private Subject createSubject(String username, char[] password, LdapSpec provider) {
        Subject subject = new Subject();
        VcloudLdapLoginModulePrincipal principal = new VcloudLdapLoginModulePrincipal(username, provider);
        subject.getPrincipals().add(principal);
        PasswordCredential pw = new PasswordCredential(username, password);
        subject.getPrivateCredentials().add(pw);
        return subject;
    }

    /**
     * Creates an LdapContext bound with the given user name and password, if set.
     * 
     * @throws NamingException
     */
    private LdapContext createSimpleLoginLdapContext(Hashtable<String, Object> env, 
                                                     String username, 
                                                     String password) 
        throws NamingException {

        // The principal and password are written into the given table itself. A blank user name
        // writes neither, and a password is written only together with a user name, so the bind
        // uses whatever the table already holds.
        if (StringUtils.isNotBlank(username)) {
            env.put(javax.naming.Context.SECURITY_PRINCIPAL, username);
            if (StringUtils.isNotBlank(password)) {
                env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
            }
        }
       
        return createLdapContext(env);
    }
    
    /**
     * Creates the initial LdapContext for the provider URL in env.
     * 
     * @param env
     * @return
     * @throws NamingException
     */
    private LdapContext createLdapContext(Hashtable<String, Object> env) throws NamingException {
        // PROVIDER_URL is absent when the spec had no hostname; connect rejects an empty hostname
        // before getting here.
        String url = (String)env.get(javax.naming.Context.PROVIDER_URL);
        
         // Creates the context directly through the JDK's LDAP context factory for the URL, using
         // env for all other settings.
         return (LdapContext)LdapCtxFactory.getLdapCtxInstance(url,env);
    }
    
    /**
     * Creates the environment table used when creating the LdapContext.
     * 
     * @param originalEnv The parents environment table. This is the table that the calling thread
     *            provides. The original table will not be modified.
     * @param provider contains the LDAP specific parameters to be added to the table.
     * 
     * @return the LDAP provider environment table
     */
    private Hashtable<String, Object> createEnvironmentTable(Hashtable<String, Object> originalEnv, 
                                                             LdapSpec provider) {
        // The parent table is copied entry by entry into a new Hashtable, so the puts below do not
        // change it.
        Hashtable<String, Object> env = cloneHashTable(originalEnv);
        // Referrals returned by the server are not followed.
        env.put(Context.REFERRAL, "ignore");
        env.put(LDAP_BINARY_ATTRIBUTES, "tokenGroups objectGUID objectSid");

        if (provider.getHostname() != null) {
            env.put(Context.PROVIDER_URL, LdapUtility.constructUrl(provider));
        }

        if (provider.getRealm() != null) {
            env.put(SASL_KERBEROS_REALM, provider.getRealm());
        }

        // Puts this instance into its own environment under LDAP_PROVIDER.
        env.put(LDAP_PROVIDER, this);
        
        // With a JNDI object factory configured, the objects that search returns through
        // SearchResult.getObject are produced by LdapObjectFactory; later code treats them as
        // attribute maps.
        env.put(Context.OBJECT_FACTORIES, LdapObjectFactory.class.getName());
        
        // With SSL, the accept-all setting uses NoVerificationSslSocketFactory. Otherwise a key
        // store is built from the configured key store bytes, or else from the single configured
        // certificate.
        if (provider.isSsl()) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            if (provider.isSslAcceptAll()) {
                env.put(LDAP_SSL_SOCKET_FACTORY, NoVerificationSslSocketFactory.class.getName());
            } else {
                KeyStore keyStore;
                if (provider.getKeystore() != null) {
                    keyStore = createKeyStore(provider.getKeystore(), provider.getKeystorePassword());
                } else {
                    keyStore = createKeyStore(createCertificate(provider.getSslCertificate()));
                }

                // JNDI instantiates the socket factory from its class name, so the key store is
                // passed through a static setter on SslSocketFactory and not through the
                // environment table.
                SslSocketFactory.setKeyStore(keyStore);
                env.put(LDAP_SSL_SOCKET_FACTORY, SslSocketFactory.class.getName());
            }
        }
        // Maps the configured mechanism to the JNDI security authentication string.
        env.put(Context.SECURITY_AUTHENTICATION,
            LdapUtility.getSecurityAuthenticationString(provider.getAuthenticationType()));
        
        return env;
    }
    
    private X509Certificate createCertificate(byte[] cert) {
        // No configured certificate gives a null certificate; a certificate that cannot be parsed
        // becomes InvalidX509CertificateException.
        if (cert == null) {
            return null;
        }
        try {
            return X509Util.createCertificate(cert);
        } catch (CertificateException e) {
            throw new InvalidX509CertificateException(e);
        }
    }

    private KeyStore createKeyStore(byte[] ksBytes, String password) {
        // An IOException becomes InvalidJavaKeyStoreException; any other failure is logged and
        // yields a null key store.
        try {
            return X509Util.createKeyStore(provider.getKeystore(), password.toCharArray());
        } catch (IOException e) {
            throw new InvalidJavaKeyStoreException();
        } catch (Exception e) {
            logger.error(e,"Error creating KeyStore.");
            return null;
        }
    }
    
    private KeyStore createKeyStore(X509Certificate cert) {
        KeyStore ks = null;
        try {
            // Stores the single certificate under the alias "LDAPS"; on failure the error is
            // logged and null is returned.
            ks = X509Util.createKeyStore(cert, "LDAPS");
        } catch (Exception e) {
            logger.error(e, "Error creating KeyStore.");
        }

        return ks;
    }
    
    /**
     * Shallow copy: the new table refers to the same value objects as originalEnv.
     */
    private Hashtable<String, Object> cloneHashTable(Hashtable<String, Object> originalEnv) {
        Hashtable<String, Object> env = new Hashtable<String, Object>();

        for (String key : originalEnv.keySet()) {
            env.put(key, originalEnv.get(key));
        }
        
        return env;
    }
    
    /**
     * Sets the user search base and the group search base to the same value, enables the group
     * search base, and clears the user caches, because cached user results came from the old base.
     */
    public synchronized void setUserSearchBase(String searchBase) {
        LdapSpec provider = this.provider;

        provider.setGroupSearchBase(searchBase);
        provider.setGroupSearchBaseEnabled(true);
        provider.setSearchBase(searchBase);
        
        //clear the old cached users.
        resetUserCache();
    }

    /**
     * A copy of the provider's settings, with the search bases that setUserSearchBase last set.
     */
    public synchronized LdapSpec getLdapSpec() {
        return LdapUtility.cloneLdapSpec(provider);
    }

    /**
     * Sets the user and group search bases back to those of the given settings.
     */
    public synchronized void resetSearchBases(LdapSpec spec) {
        // Order matters: setUserSearchBase first overwrites the group base with the user base and
        // enables it, and the next two lines then restore the spec's group base and flag.
        // Reversing the steps would lose the spec's group base.
        setUserSearchBase(spec.getSearchBase());
        provider.setGroupSearchBase(spec.getGroupSearchBase());
        provider.setGroupSearchBaseEnabled(spec.isGroupSearchBaseEnabled());
    }
    
    
    /**
     * Pull a User out of LDAP by user name and convert it to a LdapUserInfo.
     *
     * @return a LdapUserInfo object representing the user.
     */
    public LdapUserInfo getUserInfoByName(String username) {
        // The name is passed on without escaping; more than one match throws LdapSearchException
        // from getUserByUsername.
        return LdapUtility.ldapUserToLdapUserInfo(getUserByUsername(username));
    }

    /**
     * Get Group from LDAP
     * 
     * @param identifier unique identifier for this group.
     * @return LdapGroupInfo representation of the group.
     */
    public LdapGroupInfo getGroupInfo(String identifier) {
        // getGroup returns null when no group has this identifier; that null is handed to the
        // converter.
        return LdapUtility.ldapGroupToLdapGroupInfo(this.getGroup(identifier));
    }

    /**
     * @param identifiers a list of unique group identifiers.
     * 
     * @return the group info for the specified list of unique identifiers.
     */
    public List<LdapGroupInfo> getGroupsInfo(final String[] identifiers) {
        // Any exception, including runtime ones from the conversion, is logged and rethrown as an
        // LdapException that names all requested identifiers.
        try {
            return CollectionUtils.ConvertAll(getGroups(identifiers), new Converter<ILdapGroup, LdapGroupInfo>() {
                public LdapGroupInfo Invoke(ILdapGroup input) {
                    return LdapUtility.ldapGroupToLdapGroupInfo(input);
                }
            });
        } catch (Exception e) {
            LString msg = S.__("%1$s: %2$s.",
                String.format("Error getting groups info from LDAP for groups %1$s ", StringHelper.Join(", ", identifiers)),
                e.getMessage());
            logger.error(msg.toEnglishString());
            throw new LdapException(msg, e);
        }
    }
    
    /**
     * Search for the groups that match the specified names.
     */
    public List<LdapGroupInfo> getGroupsInfoByName(String[] names) {
        // NamingExceptions from the group search arrive here as LdapSearchException from
        // getGroupsByName.
        return CollectionUtils.ConvertAll(getGroupsByName(names), new Converter<ILdapGroup, LdapGroupInfo>() {
            public LdapGroupInfo Invoke(ILdapGroup input) {
                return LdapUtility.ldapGroupToLdapGroupInfo(input);
            }
        });
    }
    
    /**
     * Search for the users that match the specified names.
     */
    public List<LdapUserInfo> getUsersInfoByName(String[] names) {
        return CollectionUtils.ConvertAll(getUsersByName(names), new Converter<ILdapUser, LdapUserInfo>() {
            public LdapUserInfo Invoke(ILdapUser input) {
                return LdapUtility.ldapUserToLdapUserInfo(input);
            }
        });
    }

    @Override
    public List<LdapGroupInfo> searchForGroupsInfoByName(String name) {
        // The name is escaped and gets a trailing wildcard: "eng" searches "eng*", and a blank
        // name searches "*".
        return getGroupsInfoByName(new String[] {createSearchPattern(name, true)});
    }

    @Override
    public List<LdapUserInfo> searchForUsersInfoByName(String name) {
        return getUsersInfoByName(new String[] {createSearchPattern(name, true)});
    }
    
    /**
     * Get the parent groups for the specified user.
     */
    public List<ILdapGroup> getGroupsForUser(ILdapUser user) {
        try {
            // The lock guards the shared caches that getAndCacheGroupsForUser reads and fills; the
            // false flag selects the single-user traversal.
            synchronized (this) {
                return getAndCacheGroupsForUser(user, false);
            }
        } catch (CommunicationException ce) {
            LString msg = new LString(String.format("Communication failure: %1$s", LdapUtility.constructUrl(this.provider)));
            logger.error(msg.toEnglishString());
            throw new LdapCommunicationException(msg, ce);
        } catch (NamingException e) {
            LString msg = S.__("Error getting groups for user %1$s: %2$s.", user.getUsername(), e.getMessage());
            logger.error(msg.toEnglishString());
            throw new LdapException(msg, e);
        }
    }

    /**
     * Replaces the user caches with new empty case-insensitive containers, so earlier found and
     * missing users are queried again.
     */
    private synchronized void resetUserCache() {
        deletedUsersCache = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        updatedUsersCache = new TreeMap<String, ILdapUser>(String.CASE_INSENSITIVE_ORDER);
    }
    
    /**
     * Names are object identifiers, because the filter matches the user object identifier
     * attribute. Cached names are answered from updatedUsersCache, the rest are searched in
     * chunks, found users are cached and their groups resolved, and names not returned are added
     * to deletedUsersCache. For example, with {a, b, c}, a cached and the search returning only b,
     * the result holds a and b, and c is recorded as deleted.
     */
    public synchronized Map<String, ILdapUser> getUpdatedUsers(Collection<String> namesInSource) throws NamingException {
        Map<String, ILdapUser> updatedUsers = new TreeMap<String, ILdapUser>(String.CASE_INSENSITIVE_ORDER);
        Set<String> usersToCheck = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (String name : namesInSource) {
            if (updatedUsersCache.containsKey(name)) {
                updatedUsers.put(name, updatedUsersCache.get(name));
            } else {
                usersToCheck.add(name);
            }
        }
        
        List<ILdapUser> userResults =
        chunkedUserSearch(usersToCheck, getMapper().getUserObjectIdentifier(),
            new FilterGenerator() {
                public String generateFilter(String filterAttribute, List<String> attributeValues) {
                    return createUserFilterByClause(attributeValues, filterAttribute);
                }
            });

        for (ILdapUser result : userResults) {
            // Resolves groups with the sync traversal, whose parent cache lets users in the same
            // groups share the group queries.
            getAndCacheGroupsForUser(result, true);
            // usersToCheck is case-insensitive, so a returned identifier that differs from the
            // requested one only in case still removes it.
            usersToCheck.remove(result.getObjectIdentifier());
            updatedUsersCache.put(result.getObjectIdentifier(), result);
            updatedUsers.put(result.getObjectIdentifier(), result);
        }

        // Requested identifiers not returned by the directory are recorded as deleted for later
        // calls.
        deletedUsersCache.addAll(usersToCheck);

        return updatedUsers;
    }
    
    /**
     * Mirrors getUpdatedUsers but returns the missing identifiers; found users are cached as
     * updated without resolving their groups.
     */
    public synchronized Collection<String> getDeletedUsers(Collection<String> namesInSource) throws NamingException {
        Set<String> deletedUsers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Set<String> usersToCheck = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (String name : namesInSource) {
            if (deletedUsersCache.contains(name)) {
                deletedUsers.add(name);
            } else {
                usersToCheck.add(name);
            }
        }
        
        List<ILdapUser> userResults =
        chunkedUserSearch(usersToCheck, getMapper().getUserObjectIdentifier(),
            new FilterGenerator() {
                public String generateFilter(String filterAttribute, List<String> attributeValues) {
                    return createUserFilterByClause(attributeValues, filterAttribute);
                }
            });

        for (ILdapUser result : userResults) {
            usersToCheck.remove(result.getObjectIdentifier());
            updatedUsersCache.put(result.getObjectIdentifier(), result);
        }

        deletedUsersCache.addAll(usersToCheck);
        deletedUsers.addAll(usersToCheck);

        return deletedUsers;
    }

    /**
     * Group counterpart of getUpdatedUsers: cached groups are reused, the rest are searched by
     * group object identifier below the group search base if set, and groups not returned are
     * recorded in deletedGroupsCache.
     */
    public synchronized Map<String, ILdapGroup> getUpdatedGroups(Collection<String> namesInSource) throws NamingException {
        Map<String, ILdapGroup> updatedGroups = new TreeMap<String, ILdapGroup>(String.CASE_INSENSITIVE_ORDER);
        Set<String> groupsToCheck = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (String name : namesInSource) {
            if (updatedGroupsCache.containsKey(name)) {
                updatedGroups.put(name, updatedGroupsCache.get(name));
            } else {
                groupsToCheck.add(name);
            }
        }

        List<String> namesToQuery = new ArrayList<String>(groupsToCheck);

        List<ILdapGroup> groupResults =
        chunkedGroupSearch(namesToQuery, getMapper().getGroupObjectIdentifier(),
            new FilterGenerator() {
                public String generateFilter(String filterAttribute, List<String> attributeValues) {
                    return createGroupFilterByClause(attributeValues, filterAttribute);
                }
            });

        for (ILdapGroup result : groupResults) {
            groupsToCheck.remove(result.getObjectIdentifier());
            updatedGroupsCache.put(result.getObjectIdentifier(), result);
            updatedGroups.put(result.getObjectIdentifier(), result);
        }

        deletedGroupsCache.addAll(groupsToCheck);

        return updatedGroups;
    }
    
    /**
     * Group counterpart of getDeletedUsers: found groups go into updatedGroupsCache, and missing
     * identifiers are both recorded and returned.
     */
    public synchronized Collection<String> getDeletedGroups(Collection<String> namesInSource) throws NamingException {
        Set<String> deletedGroups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Set<String> groupsToCheck = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (String name : namesInSource) {
            if (deletedGroupsCache.contains(name)) {
                deletedGroups.add(name);
            } else {
                groupsToCheck.add(name);
            }
        }

        List<String> namesToQuery = new ArrayList<String>(groupsToCheck);

        List<ILdapGroup> groupResults =
        chunkedGroupSearch(namesToQuery, getMapper().getGroupObjectIdentifier(),
            new FilterGenerator() {
                public String generateFilter(String filterAttribute, List<String> attributeValues) {
                    return createGroupFilterByClause(attributeValues, filterAttribute);
                }
            });

        for (ILdapGroup result : groupResults) {
            groupsToCheck.remove(result.getObjectIdentifier());
            updatedGroupsCache.put(result.getObjectIdentifier(), result);
        }

        deletedGroupsCache.addAll(groupsToCheck);
        deletedGroups.addAll(groupsToCheck);

        return deletedGroups;
    }
    
    /**
     * Reads a single LDAP object by distinguished name.
     * 
     * @return LdapObject from the dn, or null if dn could not be found/read from the server.
     */
    private Object getLdapObject(String dn, String[] attributes) {
        try {
            // A base-object search of the entry itself with "(objectClass=*)", which matches any
            // entry, capped at one result.
            List<Object> results =
            search(dn, String.format("(%1$s=%2$s)", "objectClass", "*"), attributes, SearchControls.OBJECT_SCOPE, 1);
            // No result, or an unexpected count, yields null, as does a NamingException in the
            // handler below.
            if (results.size() != 1) {
                return null;
            } else {
                return results.get(0);
            }
        } catch (NamingException e) {
            logger.error(e, "Error getting LDAP object with distinguished name: " + dn);
            return null;
        }
    }
    
    /**
     * Search for the users that match the specified names.
     */
    public List<ILdapUser> getUsersByName(String[] names) {

        List<ILdapUser> users = new ArrayList<ILdapUser>();
        try {
            // An empty name array returns an empty list without searching.
            if (names.length > 0) {
                // Only with alternative security identities enabled and Kerberos authentication is
                // each name run through the configured search format; with format "x-%s", "jdoe"
                // becomes "x-jdoe".
                List<String> transformedNames = provider.isAltSecurityIdentitiesEnabled() 
                                                && provider.getAuthenticationType() == LdapAuthenticationMechanism.KERBEROS ?
                                                transformUsernames(provider.getUserNameSearchFormat(), names) :
                                                Arrays.asList(names);

                // With object class "person", user name attribute "uid" and names a and b, the
                // filter is "(&(objectClass=person)((|(uid=a)(uid=b))))". Names are inserted as
                // given, so wildcards in them take effect.
                String filter =
                   String.format("(&(%1$s=%2$s)(%3$s))", "objectClass",
                            getMapper().getUserObjectClass(),
                            createFilterByClause(transformedNames, getMapper().getUserName()));
                    users = userSearch(filter);
            }

            return users;
        } catch (NamingException e) {
            // The NamingException is logged with all requested names and rethrown as
            // LdapSearchException.
            logger.error(e, "Error getting users by name from LDAP for users {0}", StringHelper.Join(", ",names));
            throw new LdapSearchException(e);
        }
    }

    private ArrayList<String> transformUsernames(String format, String[] names) {
        ArrayList<String> transformed = new ArrayList<String>(names.length);
        for (String name : names) {
            // Each name is the single format argument, so the format decides where the name goes.
            transformed.add(String.format(format, name));
        }

        return transformed;
    }
    
    /**
     * Get a group from LDAP by its unique identifier.
     * 
     * @param identifier the unique identifier for this group.
     * @return the first matching group, or null if none was found.
     */
    public ILdapGroup getGroup(String identifier) {
        try {
            // If several groups share the identifier, the first returned is used.
            List<ILdapGroup> group = this.getGroups(new String[] {identifier});
            return (group.size() > 0) ? group.get(0) : null;
        } catch (NamingException e) {
            LString msg = S.__("Error getting group %1$s from LDAP: %2$s.", identifier, e.getMessage());
            logger.error(msg.toEnglishString());
            throw new LdapException(msg, e);
        }
    }

    /**
     * Pull a User out of LDAP by user name.
     * 
     * @param username the name of the user to retrieve.
     * @return the matching user, or null if none was found.
     * @throws LdapSearchException if more than one user matches.
     */
    public ILdapUser getUserByUsername(String username) {
        // The name is used as given in the filter, so callers that need a literal match escape it
        // first, as authenticateInternal does.
        List<ILdapUser> user = getUsersByName(new String[] {username});

        // One match returns the user, no match returns null, and more than one match throws
        // LdapSearchException.
        if (user.size() == 1) {
            return user.get(0);
        }

        if (user.size() == 0) {
            return null;
        }

        // The message is localized for the default locale manager's user locale and names the user
        // name and the number of matches.
        List<Locale> locales = Collections.singletonList(LocaleManagerService.getDefaultLocaleManager().getUserLocale());

        throw new LdapSearchException(
            CoreLocalizationUtils.getLocalizedMessage(MessageKeys.RESOURCE_BUNDLE_BASENAME,
                locales,
                "NON_UNIQUE_USERNAME",
                username,
                user.size()));
    }

    /**
     * Retrieve the groups info of the user with the given object identifier.
     * 
     * @return the groups info, or null if no such user was found.
     */
    public List<LdapGroupInfo> getGroupsForUser(final String id) {
        // id is a user object identifier. When no user matches, null is returned; when several
        // match, the first is used.
        try {
            List<ILdapUser> usersInfo = this.getUsers(new String[] {id});
            if ((usersInfo == null) || (usersInfo.size() == 0)) {
                return null;
            } else {
                ILdapUser user = usersInfo.get(0);
                // Goes through the ILdapUser overload, which takes the lock and uses and fills the
                // per-user group cache.
                List<ILdapGroup> groups = getGroupsForUser(user);
                List<LdapGroupInfo> grpInfoList = new ArrayList<LdapGroupInfo>(groups.size());
                for (ILdapGroup grp : groups) {
                    grpInfoList.add(LdapUtility.ldapGroupToLdapGroupInfo(grp));
                }
                return grpInfoList;
            }
            
        } catch (CommunicationException ce) {
            LString msg = new LString(String.format("Communication failure: %1$s", LdapUtility.constructUrl(this.provider)));
            logger.error(msg.toEnglishString());
            throw new LdapCommunicationException(msg, ce);
        } catch (NamingException e) {
            LString msg = S.__("Error getting groups for user %1$s from LDAP: %2$s.", id, e.getMessage());
            logger.error(msg.toEnglishString());
            throw new LdapException(msg, e);
        }
    }
    
    /**
     * Searches below the group search base when one is set, and otherwise below the provider's
     * search base, for all mapped group attributes.
     */
    protected List<ILdapGroup> groupSearch(String filter, int max) throws NamingException {

        List<Object> results = new ArrayList<Object>();

        if (!StringUtils.isEmpty(provider.getGroupSearchBase())) {
            results =
                search(provider.getGroupSearchBase(), filter, getMapper().getAllGroupAttributes(), SearchControls.SUBTREE_SCOPE, max);
        } else {
            results =
                search(filter, getMapper().getAllGroupAttributes(), SearchControls.SUBTREE_SCOPE, max);
        }

        return LdapUtility.convertMapsToGroups(results, attributeMapper);
    }

    /**
     * Finds all groups with a membership attribute whose value contains membershipId.
     * 
     * @return the list of groups for membershipId. Returns an empty list if no groups are found.
     */
    protected List<ILdapGroup> findParentGroups(String membershipId) throws NamingException {
        // Cache the lookup result so each member is queried only once.
        if (!parentGroupsCache.containsKey(membershipId)) {
            // Wraps the one identifier in a list for getGroupsByMembers.
            List<String> memberList = new ArrayList<String>(1);
            memberList.add(membershipId);
            List<ILdapGroup> parents = getGroupsByMembers(memberList);
            // An empty result is cached too, so groups that have no parents are not queried again.
            parentGroupsCache.put(membershipId, parents);
        }

        return parentGroupsCache.get(membershipId);
    }

    /**
     * Collects all ancestor groups of the user breadth-first, using the parent group cache.
     */
    protected List<ILdapGroup> getGroupsForUserAtSync(ILdapUser usr) throws NamingException {
        // Start with the direct parents of the user to build up the queue.
        String identifier = usr.getGroupMembershipIdentifier();
        // Seeds the traversal with the direct parents of the user.
        List<ILdapGroup> allAncestorGroups = findParentGroups(identifier);
        Queue<ILdapGroup> queue = new LinkedList<ILdapGroup>(allAncestorGroups);
        // Object identifiers already collected, so each group is queued once and membership cycles
        // end the traversal.
        Set<String> foundGroups = new HashSet<String>();
        for (ILdapGroup grp : allAncestorGroups) {
            foundGroups.add(grp.getObjectIdentifier());
        }

        // Breadth-first walk up the hierarchy. For example, if the user is in G1, G1 is in G2 and
        // G2 is in G1, G1 yields G2 and G2 yields only G1, which is already found, so the result
        // is [G1, G2].
        while (queue.size() > 0) {
            String grpMembershipIdentifier = queue.poll().getGroupMembershipIdentifier();
            List<ILdapGroup> parentGroups = findParentGroups(grpMembershipIdentifier);
            for (ILdapGroup grp : parentGroups) {
                if (!foundGroups.contains(grp.getObjectIdentifier())) {
                    queue.add(grp);
                    allAncestorGroups.add(grp);
                    foundGroups.add(grp.getObjectIdentifier());
                }
            }
        }

        return allAncestorGroups;
    }

    protected String createGroupFilterByClause(List<String> attributeValues, String filterAttribute) {
        // With group class "group" and attribute "member", the values x and y give
        // "(&(objectClass=group)(|(member=x)(member=y)))".
        return String.format("(&%1$s%2$s)", getGroupObjectFilter(), createFilterByClause(attributeValues, filterAttribute));
    }
    
    protected String createUserFilterByClause(List<String> attributeValues, String filterAttribute) {
        // Same as the group version, but the OR clause gets an extra pair of parentheses, matching
        // the filter shape of getUsersByName and getUsers.
        return String.format("(&%1$s(%2$s))", getUserObjectFilter(), createFilterByClause(attributeValues, filterAttribute));
    }
    
    protected List<ILdapGroup> getGroupsForSingleUser(ILdapUser user) throws NamingException {

        // A null user yields null instead of a list.
        if (user == null) {
            return null;
        }

        // When the mapper names a back-link attribute, the user entry is read for just that
        // attribute and the groups whose back-link identifier matches its values are searched
        // once, capped at maxUserGroups.
        if (!StringUtils.isEmpty(attributeMapper.getUserGroupBackLink())) {
            // Read only the group backlink attribute of the user and search the groups it names.
            Map<String, Attribute> userMap =
                (Map<String, Attribute>)getLdapObject(user.getDistinguishedName(),
                    new String[] {attributeMapper.getUserGroupBackLink()});

            // Collects every value of the user's back-link attribute as strings for the group
            // filter.
            List<String> groupTokens =
                LdapUtility.multiValuePropertyToString(userMap, attributeMapper.getUserGroupBackLink());
            return groupSearch(createGroupFilterByClause(groupTokens, attributeMapper.getGroupBackLinkIdentifier()),
                maxUserGroups);
        } else {
            // Without a back-link attribute, groups are found level by level: each round searches
            // for groups whose membership attribute contains any membership identifier from the
            // previous round's new groups. The case-insensitive map removes duplicates and ends
            // cycles.
            Map<String, ILdapGroup> foundGroups = new CaseInsensitiveMap();
            List<String> queue = new ArrayList<String>();
            List<String> membershipIdList = new ArrayList<String>();
            membershipIdList.add(user.getGroupMembershipIdentifier());
            List<ILdapGroup> groups = getGroupsByMembers(membershipIdList);
            while (groups.size() > 0) {
                for (ILdapGroup group : groups) {
                    if (!foundGroups.containsKey(group.getObjectIdentifier())) {
                        foundGroups.put(group.getObjectIdentifier(), group);
                        // Only newly found groups are queued, so a group reached again adds no
                        // further rounds.
                        queue.add(group.getGroupMembershipIdentifier());
                    }
                }

                // The search is done before the clear, so clearing the queue leaves the results
                // intact; an empty queue yields no groups and ends the loop.
                groups = getGroupsByMembers(queue);
                queue.clear();
            }

            return new ArrayList<ILdapGroup>(foundGroups.values());
        }
    }

    protected List<ILdapGroup> getAndCacheGroupsForUser(ILdapUser user, boolean isSync) throws NamingException {
        // The cache is keyed only by object identifier, so whichever traversal ran first for a
        // user decides the cached groups for both kinds of caller.
        if (isGroupsForUserCached(user)) {
            return getGroupsForUserFromCache(user);
        }
        // The sync path uses the cached parent lookups; the single-user path uses the back-link
        // attribute or the level-by-level search.
        List<ILdapGroup> grps = isSync ? getGroupsForUserAtSync(user) : getGroupsForSingleUser(user);
        setGroupsForUserInCache(user, grps);
        return grps;
    }

    /**
     * This method and the two below are the shown code's only uses of userGroupsCache.
     */
    protected boolean isGroupsForUserCached(ILdapUser user) {
        return userGroupsCache.containsKey(user.getObjectIdentifier());
    }

    protected List<ILdapGroup> getGroupsForUserFromCache(ILdapUser user) {
        return userGroupsCache.get(user.getObjectIdentifier());
    }

    protected void setGroupsForUserInCache(ILdapUser user, List<ILdapGroup> groups) {
        userGroupsCache.put(user.getObjectIdentifier(), groups);
    }

    protected List<ILdapGroup> getGroups(String[] identifiers) throws NamingException {
        // An empty array returns an empty list without searching, instead of a filter with an
        // empty OR clause.
        if (identifiers.length == 0) {
            return new ArrayList<ILdapGroup>();
        }
        // Makes a mutable list from the array for createFilterByClause.
        List<String> ids = new ArrayList<String>(Arrays.asList(identifiers));
        String filter = String.format("(&%1$s%2$s)", getGroupObjectFilter(),
                createFilterByClause(ids, getMapper().getGroupObjectIdentifier()));
        // Matches the group object identifier attribute and returns at most maxResults groups.
        return groupSearch(filter, maxResults);
    }

    /**
     * The names can carry wildcards from createSearchPattern; a NamingException is logged and
     * rethrown as LdapSearchException.
     */
    protected List<ILdapGroup> getGroupsByName(String[] identifiers) {
        if (identifiers.length == 0) {
            return new ArrayList<ILdapGroup>();
        }
        List<String> names = new ArrayList<String>(Arrays.asList(identifiers));
        String filter = String.format("(&%1$s%2$s)", getGroupObjectFilter(),
                createFilterByClause(names, getMapper().getGroupName()));
        try {
            return groupSearch(filter, maxResults);
        } catch (NamingException e) {
            logger.error(e, "Error getting groups by name from LDAP for groups {0}",
                    StringHelper.Join(", ", identifiers));
            throw new LdapSearchException(e);
        }
    }

    /**
     * Searches below the provider's search base for all mapped user attributes, capped at
     * maxResults, and converts the objects with this provider passed to the converter.
     */
    protected List<ILdapUser> userSearch(String filter) throws NamingException {
        List<Object> results = search(filter, getMapper().getAllUserAttributes(), SearchControls.SUBTREE_SCOPE, maxResults);
        return LdapUtility.convertMapsToUser(results, attributeMapper, this);
    }

    /**
     * Looks up users by object identifier.
     * 
     * @param ids an array of user object identifiers.
     * @return a list of users read from LDAP, or null if no ids are given.
     */
    protected List<ILdapUser> getUsers(String[] ids) throws NamingException {

        // An empty array returns null, not an empty list; the caller in getGroupsForUser checks
        // for null.
        if (ids.length > 0) {
            String filter =
                String.format("(&(%1$s=%2$s)(%3$s))", "objectClass", getMapper().getUserObjectClass(),
                        createFilterByClause(new ArrayList<String>(Arrays.asList(ids)), getMapper().getUserObjectIdentifier()));

            return userSearch(filter);
        }

        return null;
    }
    
    /**
     * Returns the groups whose membership attribute contains any of the given member identifiers.
     * 
     * @param memberIdentifiers the membership identifiers to match.
     * @return the list of matching groups.
     */
    private List<ILdapGroup> getGroupsByMembers(List<String> memberIdentifiers)
        throws NamingException {
        
        // Searches in chunks for groups whose membership attribute contains any of the
        // identifiers, below the group search base if set.
        return chunkedGroupSearch(memberIdentifiers, getMapper().getGroupMembership(), 
            new FilterGenerator() {
                public String generateFilter(String filterAttribute, List<String> attributeValues) {
                    return createGroupFilterByClause(attributeValues, filterAttribute);
                }
            });
    }
    
    /**
     * Creates an OR filter matching attr against any of the given values.
     * 
     * @param values
     * @param attr
     * @return the filter by clause
     */
    private String createFilterByClause(List<String> values, String attr) {
        // A missing attribute name throws LdapFilterStringException before any filter is built.
        if (StringUtils.isEmpty(attr)) {
            throw new LdapFilterStringException();
        }
        
        final String filterClause = "(|%1$s)";
        final StringBuilder combinedString = new StringBuilder();
        
        // Values are inserted verbatim, so escaping is up to the caller. For example, values [a,
        // b] with attribute "cn" give "(|(cn=a)(cn=b))", and an empty list gives "(|)".
        for (String val : values) {
            combinedString.append(String.format("(%1$s=%2$s)", attr, val));
        }

        return String.format(filterClause, combinedString);
    }

    private List<ILdapUser> chunkedUserSearch(Collection<String> attributeValues,
                                               String filterAttribute,
                                               FilterGenerator generator) throws NamingException {
        // Searches below the provider's search base for all mapped user attributes, then converts
        // the objects to users.
        List<Object> results = chunkedSearch(attributeValues, filterAttribute, generator, getMapper().getAllUserAttributes(), SearchControls.SUBTREE_SCOPE);
        return LdapUtility.convertMapsToUser(results, attributeMapper, this);
    }
    
    private LdapAttributeMapper getMapper() {
        return this.attributeMapper;
    }
    
    private String getUserObjectFilter() {
        // Builds a single "(objectClass=X)" term from the mapper's user object class;
        // getGroupObjectFilter below does the same for groups.
        return String.format("(%1$s=%2$s)", "objectClass", getMapper().getUserObjectClass());
    }
    
    private String getGroupObjectFilter() {
        return String.format("(%1$s=%2$s)", "objectClass", getMapper().getGroupObjectClass());
    }
    
    private List<Object> chunkedSearch(Collection<String> attributeValues,
                                       String filterAttribute,
                                       FilterGenerator generator, String[] attribs, int scope) throws NamingException {
        // Uses the provider's search base for callers that pass none.
        return chunkedSearch(provider.getSearchBase(), attributeValues, filterAttribute, generator, attribs, scope);
    }
    /**
     * Filters collection of attributes into chunks. Each chunk is processed separately to 
     * avoid constructing very large ldap filters in queries. The chunk size is bounded by the
     * maxResults configured in the ldap provider.
     * 
     * @param attributeValues the values to be matched
     * @param filterAttribute the attribute whose values are matched
     * @param generator the filter generator to use
     * 
     * @return the list of matched objects obtained through search
     * @throws NamingException
     */
    private List<Object> chunkedSearch(String searchBase, Collection<String> attributeValues,
                                       String filterAttribute,
                                       FilterGenerator generator, String[] attribs, int scope) throws NamingException {

        // Works on a copy, so the caller's collection is left unchanged while values are taken off
        // the front.
        List<String> copy = new ArrayList<String>(attributeValues);
        List<Object> results = new ArrayList<Object>();
        while (copy.size() > 0) {
            // Chunk size is maxResults or the number of values left, whichever is smaller. For
            // example, 250 values with maxResults 100 make three searches, of 100, 100 and 50
            // values.
            int size = maxResults > copy.size() ? copy.size() : maxResults;
            if (maxResults == 0) {
                size = copy.size();
            }

            List<String> chunk = new ArrayList<String>(copy.subList(0, size));
            // Removes the values just copied into the chunk from the front of the working list.
            for (int i = 0; i < size; i++) {
                copy.remove(0);
            }
            String filter = generator.generateFilter(filterAttribute, chunk);
            // Each chunk's search is capped at maxResults, and results are appended in chunk
            // order; an object matched by two chunks appears twice.
            results.addAll(search(searchBase, filter, attribs, scope, maxResults));
        }

        return results;
    }

    /**
     * This is a convenience method wrapper for chunkedSearch that searches below the group search
     * base, if set, and converts the results to group objects.
     * 
     * @param attributeValues the values to be matched
     * @param filterAttribute the attribute whose values are matched
     * @param generator the filter generator to use
     * 
     * @return the list of matched group objects obtained through search
     * @throws NamingException
     */
    private List<ILdapGroup> chunkedGroupSearch(Collection<String> attributeValues,
                                                 String filterAttribute,
                                                 FilterGenerator generator) throws NamingException {
        // Uses the group search base when it is non-empty, and otherwise the provider's search
        // base.
        String groupSearchBase = provider.getSearchBase();
        if (!StringUtils.isEmpty(provider.getGroupSearchBase())) {
            groupSearchBase = provider.getGroupSearchBase();
        }
        
        List<Object> results = chunkedSearch(groupSearchBase, attributeValues, filterAttribute,
                                             generator, getMapper().getAllGroupAttributes(), SearchControls.SUBTREE_SCOPE);
    
        return LdapUtility.convertMapsToGroups(results, attributeMapper);
    }

    private String createSearchPattern(String name, boolean appendWildCard) {
        // With a wildcard: a blank name gives "*", a name containing "*" is escaped without a
        // suffix, and any other name is escaped and gets a trailing "*". Without a wildcard the
        // name is only escaped.
        if (appendWildCard) {
            if (StringUtils.isEmpty(name.trim())) {
                return "*";
            } else if (name.contains("*")) {
                return LdapUtility.escapeSearchFilter(name);
            } else {
                return String.format("%1$s%2$s", LdapUtility.escapeSearchFilter(name), "*");
            }
        } else {
            return LdapUtility.escapeSearchFilter(name);
        }
    }

    /**
     * Searches below the provider's search base.
     * 
     * @param filter
     *            The LDAP filter to search
     * @param attribs
     *            The attributes to fetch from the directory
     * @param searchScope
     *            The scope to search
     * @param maxSearchResults the maximum number of results to return
     * @return A List of the found LDAP objects.
     * @throws NamingException 
     */
    protected List<Object> search(String filter, String[] attribs, int searchScope, int maxSearchResults) 
            throws NamingException {

        // Uses the provider's search base.
        return search(provider.getSearchBase(), filter, attribs, searchScope, maxSearchResults);
    }
    
    /**
     * Search the ldapContext for the specified filter.
     * 
     * It is important that this method be synchronized. Several threads can call this method which 
     * could lead to the same context being used by multiple threads when a query is executed.
     * 
     * @param filter the attributes that will be searched for.
     * @param attribs the attributes to return from the user object.
     * @param searchScope contains information about how the search should be performed. 
     * @param maxSearchResults the maximum number of results to return
     * 
     * @return the results of what is found.
     * @throws NamingException if there was an error contacting the LDAP store.
     */
    protected synchronized List<Object> search(String searchBase, 
                                               String filter, 
                                               String[] attribs, 
                                               int searchScope,
                                               int maxSearchResults) throws NamingException {
        // Searching before connect throws UninitializedLdapContextException with a message
        // localized for the user locale.
        if (ldapContext == null) {
            List<Locale> locales =
                Collections.singletonList(LocaleManagerService.getDefaultLocaleManager().getUserLocale());
            throw new UninitializedLdapContextException(CoreLocalizationUtils.getLocalizedMessage(MessageKeys.RESOURCE_BUNDLE_BASENAME,
                locales,
                "LDAP_CONTEXT_NOT_INITIALIZED"));
        }
        
        NamingEnumeration<SearchResult> searchResults = null;

        try {
            // Create the search controls 
            SearchControls controls = new SearchControls();
            // Specify the search scope 
            controls.setSearchScope(searchScope);
            // Specify the attributes to return  
            controls.setReturningAttributes(attribs);
            // Asks for the entry objects, so that each SearchResult carries the object built by
            // the configured object factory.
            controls.setReturningObjFlag(true);
            
            // Paging is used unless the spec disables it.
            boolean isPagedControlSupported = !provider.isPagedSearchDisabled();
            if (logger.isTraceEnabled()) {
                    logger.trace("ldapsearch: [searchbase: {0}; searchFilter: {1}; scope: {2};" + 
                            "attributes: {3}; maxsearchresults: {4}; isPaged: {5}]",
                            searchBase, filter, searchScope, 
                            StringHelper.Join(", ", attribs), maxSearchResults, isPagedControlSupported);
            }

            if (isPagedControlSupported) {
                int pageSize = provider.getPageSize();
                // The control is marked critical, so a server that does not support paging fails
                // the search instead of ignoring the control.
                Control[] ctrls = {new PagedResultsControl(pageSize, true)};
                ldapContext.setRequestControls(ctrls);
                
                byte[] cookie = null;
                List<Object> cumulativeSearchResults = new ArrayList<Object>();
                do {
                    
                    // The search base is parsed as an LdapName here, so a malformed base throws a
                    // NamingException before the request is sent.
                    searchResults = ldapContext.search(new LdapName(searchBase), filter, controls);
                
                    // LdapObjects will only be here if an error didn't occur.
                    while (searchResults.hasMoreElements() && 
                            cumulativeSearchResults.size() < maxSearchResults) {
                        
                        SearchResult next = searchResults.nextElement();            
                        Object obj = next.getObject();
                                        
                        cumulativeSearchResults.add(obj);
                    }
                    
                    // Stops once the cap is reached without asking for more pages; with
                    // maxSearchResults 10 and a page size of 100, one page is read and ten objects
                    // are kept.
                    if (cumulativeSearchResults.size() == maxSearchResults) {
                        break;
                    }
                    
                    // Examine the paged results control response 
                    Control[] responseControls = ldapContext.getResponseControls();
                    // The cookie from the paged response control is sent with the next request;
                    // PagedResultsResponseControl.getCookie returns null when the server has no
                    // more entries, which ends the loop.
                    if (responseControls != null) {
                        for (int i = 0; i < responseControls.length; i++) {
                            if (responseControls[i] instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl pagedResultsResponseControl =
                                    (PagedResultsResponseControl)responseControls[i];
                                cookie = pagedResultsResponseControl.getCookie();
                            }
                        }
                        
                        // Re-activate paged results
                        ldapContext.setRequestControls(new Control[] {new PagedResultsControl(pageSize,
                                                                                    cookie, true)});
                    } 
                } while (cookie != null);
                
                return cumulativeSearchResults; 
            } else {
                List<Object> objList = new ArrayList<Object>();
                // The non-paged search passes the base as a plain string and reads results until
                // the cap is reached.
                searchResults = ldapContext.search(searchBase, filter, controls);
                
                // LdapObjects will only be here if an error didn't occur. 
                while (searchResults.hasMoreElements() && objList.size() < maxSearchResults) {
                    SearchResult next = searchResults.next();            
                    Object obj = next.getObject();
                    
                    objList.add(obj);
                }
                
                return objList;
            }
        } catch (IOException e) {
            // PagedResultsControl construction can throw IOException, which is wrapped in an
            // LdapException.
            throw new LdapException(new LString("Error setting PagedResultsControl"), e);
        } finally {
            // Clears request controls on the shared context after each search, so paging controls
            // do not carry over to the next operation.
            ldapContext.setRequestControls(null);
            
            if (searchResults != null) {
                try {
                    // Errors while closing the enumeration are only logged at debug level, so they
                    // cannot replace the result or the original exception.
                    searchResults.close();
                } catch (Exception e) {
                    logger.debug(e,"LdapProviderImpl.search: Ignored error closing searchResults");
                }
            }
        }
        
    }

    @Override
    protected Boolean authenticateInternal(String userName, char[] password)
            throws NamingException {
        // For simple authentication, the user is looked up to find its DN, and a separate context
        // is bound as that DN with the given password.
        if (provider.getAuthenticationType() == LdapAuthenticationMechanism.SIMPLE) {
            // An LDAP simple bind with an empty password is an unauthenticated bind that servers
            // may accept, so a blank password is rejected before any bind.
            if (password == null || StringUtils.isBlank(String.valueOf(password))) {
                return false;
            }
            // The name is escaped so it matches literally; no match yields false, and more than
            // one match throws from getUserByUsername.
            ILdapUser user = getUserByUsername(escapeFilterValue(userName));
            if (user == null) {
                return false;
            }
            String authName = user.getDistinguishedName();
            try {
                // A copy of env receives the user's DN and password, so the shared environment
                // keeps the configured credentials.
                Hashtable<String, Object> loginEnv = this.cloneHashTable(this.env);
                LdapContext ctx =
                    this.createSimpleLoginLdapContext(loginEnv, authName, String.valueOf(password));
                try {
                    // A base-object search of the user's own entry checks the new context; any
                    // NamingException on the bind or the search yields false.
                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
                    LdapName ldapName = new LdapName(authName);
                    ctx.search(ldapName, 
                               "objectClass=*", 
                               controls).close();
                    return true;
                } finally {
                    try {
                        // Close errors are logged at debug level and do not change the result.
                        ctx.close();
                    } catch (NamingException e) {
                        logger.debug(e, "LdapProviderImpl.authenticateInternal: Ignored error closing context");
                    }
                }
            } catch (NamingException ex) {
                return false;
            }
        } else {
            try {
                // For other mechanisms, a JAAS login with the given credentials must succeed and
                // the user must also be found in the directory; a failed login yields false.
                LoginContext loginContext = createLoginContext(userName, password);
                loginContext.login();
                ILdapUser user = getUserByUsername(escapeFilterValue(userName));
                return user != null;
            } catch (LoginException e) {
                return false;
            }
        }
    }

    /**
     * Escapes every character with special meaning in an LDAP search filter value,
     * including the '*' wildcard, so the value only matches literally.
     */
    private static String escapeFilterValue(String value) {
        // Null stays null. Each special character becomes a backslash and two hex digits, so
        // "a*(b)" becomes "a\2a\28b\29".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected List<GroupSpec> searchGroupsInternal(String searchString,
            boolean appendWildCard) {
        List<GroupSpec> infoList = new ArrayList<GroupSpec>();
        // Without a valid member source, no search is made and an empty list is returned, because
        // the specs are built with the member source id.
        if (memberSourceId.equals(INVALID_MEMBER_SOURCE_ID)) {
            return infoList;
        }
        // Builds the name pattern, searches groups by the mapped group name, and converts each
        // group with this provider's member source.
        String searchPattern = createSearchPattern(searchString, appendWildCard);
        List<ILdapGroup> groups = getGroupsByName(new String[]{searchPattern});
        for (ILdapGroup grp : groups) {
            infoList.add(LdapUtility.convertToGroupSpec(grp, memberSourceId));
        }
        return infoList;
    }

    @Override
    protected List<UserSpec> searchUsersInternal(String searchString,
            boolean appendWildCard) {
        List<UserSpec> infoList = new ArrayList<UserSpec>();
        if (memberSourceId.equals(INVALID_MEMBER_SOURCE_ID)) {
            return infoList;
        }

        // Same as searchGroupsInternal, for users matched on the mapped user name attribute.
        String searchPattern = createSearchPattern(searchString, appendWildCard);
        List<ILdapUser> users = getUsersByName(new String[]{searchPattern});
        for (ILdapUser u : users) {
            infoList.add(LdapUtility.convertToUserSpec(u, memberSourceId));
        }
        return infoList;
    }
    
    @Override
    protected Group getGroupInternal(String name) throws NamingException {
        // Lookup of a single group by name is not supported here and always throws
        // OperationNotSupportedException; getUserInternal and resolveNextNamingSystem below do the
        // same.
        throw new OperationNotSupportedException();
    }

    @Override
    protected User getUserInternal(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    protected AbstractContext resolveNextNamingSystem(Name name)
            throws NamingException {
        throw new OperationNotSupportedException();
    }
}
