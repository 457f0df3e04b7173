package com.vmware.ssdc.backendbase.ldap.interfaces;

import com.vmware.ssdc.backendbase.interfaces.LdapGroupInfo;
import com.vmware.ssdc.backendbase.interfaces.LdapUserInfo;
import com.vmware.vcloud.api.presentation.entity.system.LdapSettingsTestResult;

import java.util.List;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * ILdapProvider provides connection facilities to an LDAP provider
 */
public interface ILdapProvider
{
    /**
     * Exact-name lookups returning the LdapUserInfo and LdapGroupInfo forms. The ILdapUser and
     * ILdapGroup methods below return the cached entries instead.
     */
    LdapUserInfo getUserInfoByName( String userName );
    LdapGroupInfo getGroupInfo( String groupName );
    /**
     * Takes group CN values, whereas getGroupsInfoByName takes group names.
     */
    List<LdapGroupInfo> getGroupsInfo( String[] groupCns );
    List<LdapGroupInfo> getGroupsInfoByName( String[] groupNames );
    /**
     * Batch form of getUserInfoByName, one lookup per name in the array.
     */
    List<LdapUserInfo> getUsersInfoByName(String[] userNames);
    /**
     * The search variants return a list for one name argument, unlike the single-result getters
     * above.
     */
    List<LdapGroupInfo> searchForGroupsInfoByName( String groupName );
    List<LdapUserInfo> searchForUsersInfoByName( String userName );

    /**
     * Given an LDAP user, retrieve the list of cached groups that this user belongs to
     * @param user The LDAP user.
     * @return The list of groups this user belongs to.
     */
    List<ILdapGroup> getGroupsForUser( ILdapUser user );

    /**
     * Given an array of LDAP usernames, retrieve the list of cached users.
     * @param userNames The LDAP usernames.
     * @return The list of users for these usernames.
     */
    List<ILdapUser> getUsersByName( String[] userNames );

    /**
     * Given an LDAP username, retrieve the cached LDAP user.
     * @param userName The LDAP username.
     * @return The LDAP user.
     */
    ILdapUser getUserByUsername( String userName );

    /**
     * Given an LDAP group name, retrieve the cached LDAP group.
     * @param groupName The LDAP group name.
     * @return The LDAP group.
     */
    ILdapGroup getGroup( String groupName );

    /**
     * Given an LDAP username, retrieve the list of cached groups that this user belongs to
     * @param userName The LDAP username.
     * @return The list of groups this user belongs to.
     */
    List<LdapGroupInfo> getGroupsForUser( String userName );

    /**
     * Connects to the user repository, throwing an exception if the provided credentials are invalid or incomplete.
     */
    @SuppressWarnings("UnusedDeclaration")
    void connect() throws NamingException, LoginException;

    /**
     * Disconnects from the user repository.
     */
    @SuppressWarnings("UnusedDeclaration")
    void disconnect() throws NamingException;

    /**
     * Tests the underlying connection to the LDAP source.
     *
     * @return <code>true</code> if the connection to the source is valid, <code>false</code> otherwise.
     */
    boolean testConnection();

    /**
     * Tests the LDAP settings for the provided connection instance.
     *
     * @param domain optional LDAP domain name to test. If not provided (param value
     *   is blank) then all LDAP domains are tested.
     *
     * @return a list containing the test results. There must be a result for each of
     *   the settings that are tested.
     */
    List<LdapSettingsTestResult> testLdapSettings(
        String domain
    ) throws Exception;

    /**
     * Tests the LDAP settings for the provided connection instance.
     *
     * @return a list containing the test results. There must be a result for each of
     *   the settings that are tested.
     */
    List<LdapSettingsTestResult> testLdapSettings(
    ) throws Exception;
}
