package com.vmware.ssdc.backendbase.usermanagement;

import com.vmware.ssdc.backendbase.dao.GroupDao;
import com.vmware.ssdc.backendbase.dao.IntegratedUserDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateGroupDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateIntegratedUserDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.ldap.LdapException;
import com.vmware.ssdc.backendbase.ldap.LdapProviderImpl;
import com.vmware.ssdc.backendbase.ldap.LdapSyncException;
import com.vmware.ssdc.backendbase.ldap.LdapSyncUserRenameException;
import com.vmware.ssdc.backendbase.ldap.LdapUtility;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapGroup;
import com.vmware.ssdc.backendbase.ldap.interfaces.ILdapUser;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.OrganizationMemberSourceModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationContextExecutor;
import com.vmware.vcloud.common.persist.ConversationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Brings the users and groups of one member source in line with the LDAP directory and marks their
 * organization memberships as in sync or out of sync.
 */
public class LdapSyncHelper {
    public static final int SYNC_CHUNK_SIZE = 250;

    /**
     * Syncs a list of users and a list of groups with a max number of SYNC_CHUNK_SIZE items
     * each run. Each chunk is processed in its own conversation context.
     *
     * @param memberSourceId
     * @param ldapSpec
     * @throws NamingException
     */
    public static void syncLdap(BaseObjectId memberSourceId, LdapSpec ldapSpec)
            throws NamingException {
        final LdapProviderImpl ldap = new LdapProviderImpl(memberSourceId, ldapSpec);

        try {
            // If the connection fails, an error email goes to the system organization and the
            // failure is rethrown as LdapException before any data is read.
            ldap.connect();
        } catch (Exception ex) {
            LdapUtility.sendLdapErrorEmail(Constants.SYS_ORG_ID, ldapSpec.getHostname(),
                ldapSpec.getUserName(), ex.getMessage());
            LdapException ldapException = new LdapException(ex);
            throw ldapException;
        }

        try {
            syncConnected(ldap, memberSourceId);
        } finally {
            ldap.disconnect();
        }
    }

    private static void syncConnected(final LdapProviderImpl ldap, BaseObjectId memberSourceId)
            throws NamingException {
        // Everything is loaded and chunked up front. For example, 600 users become chunks of 250,
        // 250 and 100.
        final Collection<Collection<IntegratedUserModel>> collectionOfUsers = chunkCollections(
            getAllUsersFromMemberSource(memberSourceId));
        final Collection<Collection<Group>> collectionOfGroups = chunkCollections(
            getAllGroupsFromMemberSource(memberSourceId));

        // One outer conversation is kept across the loop. Each chunk's entities are evicted from
        // it before its own context runs, so the outer session does not keep holding them.
        Conversation conversation = ConversationFactory.getConversation();

        // All group chunks run before any user chunk.
        for (final Collection<Group> groups : collectionOfGroups) {
            // We will sync up to SYNC_CHUNK_SIZE at a time. In order to free up memory,
            // we will instantiate a new conversation context each run.
            for (Group group : groups) {
                conversation.evict(group);
            }

            RunnableContext<Boolean> context = new RunnableContext<Boolean>() {
                @Override
                public Boolean run() {
                    try {
                        syncLdapGroups(ldap, groups);
                    } catch (NamingException e) {
                        return false;
                    }
                    return true;
                }
            };

            if (!ConversationContextExecutor.execute(context)) {
                // A failing chunk stops the whole sync. Chunks that already ran are not undone
                // here.
                throw new LdapSyncException();
            }
        }

        // The system LDAP member source is shared by organizations, each of which may have its own
        // user search base, so it takes a separate path below.
        final boolean isSystemLdap = memberSourceId.equals(Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID);

        for (final Collection<IntegratedUserModel> users : collectionOfUsers) {
            // We will sync up to SYNC_CHUNK_SIZE at a time. In order to free up memory,
            // we will instantiate a new conversation context each run.
            for (IntegratedUserModel user : users) {
                conversation.evict(user);
            }

            RunnableContext<Boolean> context = new RunnableContext<Boolean>() {
                @Override
                public Boolean run() {
                    try {
                        syncLdapUsers(ldap, isSystemLdap, users);
                    } catch (NamingException e) {
                        return false;
                    }
                    return true;
                }
            };

            if (!ConversationContextExecutor.execute(context)) {
                throw new LdapSyncException();
            }
        }

    }

    /**
     * Sync a collection of groups for the specified member source. If that is successful,
     * the organization membership data is updated as to if they are in sync or not.
     *
     * @param ldap
     * @param groups
     * @throws NamingException
     */
    private static void syncLdapGroups(LdapProviderImpl ldap, Collection<Group> groups)
            throws NamingException {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        Map<String, Group> groupMap = createGroupMap(groups);
        Collection<BaseObjectId> inSyncGrpIds = new ArrayList<BaseObjectId>();
        Collection<BaseObjectId> deletedGrpIds = new ArrayList<BaseObjectId>();
        Group grp;

        Map<String, ILdapGroup> updatedGroups = ldap.getUpdatedGroups(groupMap.keySet());

        for (String nameInSrc : updatedGroups.keySet()) {
            // Every name returned by the provider is expected to be a key of groupMap; an unknown
            // name would give a null group.
            grp = groupMap.get(nameInSrc);
            updateGroup(grp, updatedGroups.get(nameInSrc));
            inSyncGrpIds.add(grp.getId());
        }

        Collection<String> deletedGroups = ldap.getDeletedGroups(groupMap.keySet());

        for (String nameInSrc : deletedGroups) {
            grp = groupMap.get(nameInSrc);
            deletedGrpIds.add(grp.getId());
        }

        // Groups missing from LDAP are only flagged as out of sync, not deleted.
        orgMemberDao.updateOrgGroupIsSync(inSyncGrpIds, true);
        orgMemberDao.updateOrgGroupIsSync(deletedGrpIds, false);
    }

    /**
     * Sync a list of users for the specified member source. Changes to the user are committed
     * directly to Hibernate. If successful, their status as to whether they are in sync or
     * not is updated on organization member table.
     *
     * @param ldap
     * @param isSystemLdap
     * @param users
     * @throws NamingException
     */
    private static void syncLdapUsers(LdapProviderImpl ldap, boolean isSystemLdap,
            Collection<IntegratedUserModel> users) throws NamingException {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        Map<String, IntegratedUserModel> userMap = createUserMap(users);
        Collection<BaseObjectId> inSyncUserIds = new ArrayList<BaseObjectId>();
        Collection<BaseObjectId> deletedUserIds = new ArrayList<BaseObjectId>();

        Map<String, ILdapUser> updatedUsers = ldap.getUpdatedUsers(userMap.keySet());

        for (String nameInSrc : updatedUsers.keySet()) {
            IntegratedUserModel user = userMap.get(nameInSrc);

            // A false result means the LDAP rename clashed with an existing username, and those
            // changes were rolled back.
            if (updateUser(user.getUserId(), updatedUsers.get(nameInSrc))) {
                inSyncUserIds.add(user.getUserId());
            } else {
                // The user could not be renamed without clashing with another username,
                // so mark them as not in sync with LDAP.
                deletedUserIds.add(user.getUserId());
            }
        }

        if (isSystemLdap) {
            // Split the organizations using system LDAP by whether they set a custom
            // user search base.
            OrganizationMemberSourceDao orgMemberSrcDao = new HibernateOrganizationMemberSourceDao();
            List<OrganizationMemberSourceModel> orgMemberSources = orgMemberSrcDao.getOrgMemberSources(Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID);
            Set<Organization> noCustomOUOrgs = new HashSet<Organization>();
            Set<Organization> customOUOrgs = new HashSet<Organization>();

            for (OrganizationMemberSourceModel orgSrc : orgMemberSources) {
                Organization org = orgSrc.getOrganization();

                if (StringUtils.isEmpty(org.getLdapUserSearchBase())) {
                    noCustomOUOrgs.add(org);
                } else {
                    customOUOrgs.add(org);
                }
            }

            Collection<String> deletedUsers = ldap.getDeletedUsers(userMap.keySet());
            deletedUserIds.addAll(convertToUserIds(deletedUsers, userMap));

            // Organizations without a custom search base all get the same in-sync and out-of-sync
            // lists.
            updateNonCustomOUOrgUsers(noCustomOUOrgs, inSyncUserIds, deletedUserIds);

            List<BaseObjectId> userIds = convertToUserIds(userMap.values());
            LdapSpec systemSearchBases = ldap.getLdapSpec();

            for (Organization org : customOUOrgs) {
                // Each custom-OU organization is rechecked against its own search base. This
                // changes the search base on the shared provider.
                updateCustomOUOrg(userIds, org, ldap);
            }
            // The next chunk is searched under the system LDAP's own bases again.
            ldap.resetSearchBases(systemSearchBases);
        } else {
            Collection<String> deletedUsers = ldap.getDeletedUsers(userMap.keySet());

            for (String nameInSrc : deletedUsers) {
                IntegratedUserModel user = userMap.get(nameInSrc);
                deletedUserIds.add(user.getUserId());
            }

            // Ids are sent in batches of SYNC_CHUNK_SIZE, out-of-sync ids before in-sync ids.
            for (Collection<BaseObjectId> list : chunkCollections(deletedUserIds)) {
                orgMemberDao.updateOrgUserIsSync(list, false);
            }

            for (Collection<BaseObjectId> list : chunkCollections(inSyncUserIds)) {
                orgMemberDao.updateOrgUserIsSync(list, true);
            }
        }
    }

    /**
     * Updates all users for organizations that use the default LDAP user search base.
     *
     * @param orgs
     * @param inSyncUserIds
     * @param deletedUserIds
     */
    private static void updateNonCustomOUOrgUsers(Set<Organization> orgs,
            Collection<BaseObjectId> inSyncUserIds, Collection<BaseObjectId> deletedUserIds) {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();

        for (Organization org : orgs) {
            // Each organization gets the same chunked updates, limited to that organization's
            // memberships.
            for (Collection<BaseObjectId> list : chunkCollections(deletedUserIds)) {
                orgMemberDao.updateOrgUserIsSync(org.getOrgId(), list, false);
            }

            for (Collection<BaseObjectId> list : chunkCollections(inSyncUserIds)) {
                orgMemberDao.updateOrgUserIsSync(org.getOrgId(), list, true);
            }
        }
    }

    public static <T> Collection<Collection<T>> chunkCollections(Collection<T> items) {
        return chunkCollections(items, SYNC_CHUNK_SIZE);
    }

    /**
     * Splits items into lists of at most maxSize, keeping iteration order. With maxSize 250, 600
     * items give [250, 250, 100] and 500 items give [250, 250] with no empty tail. Empty input
     * gives an empty result. maxSize must be positive: 0 throws ArithmeticException at the modulo.
     */
    public static <T> Collection<Collection<T>> chunkCollections(Collection<T> items, int maxSize) {
        Collection<Collection<T>> listOfLists = new ArrayList<Collection<T>>();
        ArrayList<T> list = new ArrayList<T>(maxSize);

        for (T id : items) {
            list.add(id);

            if (list.size() == maxSize) {
                listOfLists.add(list);
                list = new ArrayList<T>(maxSize);
            }
        }

        // Adds the partial last list only when the count leaves a remainder, so the result never
        // ends with an empty list.
        if (items.size() % maxSize != 0) {
            listOfLists.add(list);
        }

        return listOfLists;
    }

    /**
     * The method is used to update application users where the LDAP user search base
     * was set. Changes the user search base to the organization's user search base.
     * Users in the deleted collection are marked as no longer in sync. The rest
     * are marked as in sync.
     *
     * @param userIds
     * @param org
     * @param ldap
     * @throws NamingException
     */
    private static void updateCustomOUOrg(Collection<BaseObjectId> userIds, Organization org,
            LdapProviderImpl ldap) throws NamingException {
        // The search base stays set on the provider until syncLdapUsers sets it back.
        ldap.setUserSearchBase(org.getLdapUserSearchBase());

        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        List<OrganizationMember> orgUsers = orgMemberDao.getOrgUsers(org.getOrgId(), userIds);
        Map<String, OrganizationMember> orgUserMap = convertToOrgUserMap(orgUsers);

        // Members not found under this organization's search base are out of sync for this
        // organization only.
        Collection<String> deletedOrgUsers = ldap.getDeletedUsers(orgUserMap.keySet());
        Collection<BaseObjectId> deletedOrgUserIds = new ArrayList<BaseObjectId>();
        OrganizationMember orgUser;

        for (String nameInSrc : deletedOrgUsers) {
            orgUser = orgUserMap.get(nameInSrc);
            deletedOrgUserIds.add(orgUser.getMemberId());
        }

        orgMemberDao.updateOrgUserIsSync(org.getOrgId(), deletedOrgUserIds, false);

        // Clears out everything containing in the deleted collection in order to leave
        // us with a map of the users who are in sync.
        orgUserMap.keySet().removeAll(deletedOrgUsers);
        Collection<BaseObjectId> inSyncOrgUserIds = new ArrayList<BaseObjectId>();

        for (String nameInSrc : orgUserMap.keySet()) {
            orgUser = orgUserMap.get(nameInSrc);
            inSyncOrgUserIds.add(orgUser.getMemberId());
        }

        orgMemberDao.updateOrgUserIsSync(org.getOrgId(), inSyncOrgUserIds, true);
    }

    /**
     * Convert an organization member collection to a map from each user's name in
     * source to its organization member.
     *
     * @param orgUsers
     * @return
     */
    private static Map<String, OrganizationMember> convertToOrgUserMap(
            Collection<OrganizationMember> orgUsers) {
        Map<String, OrganizationMember> orgUserMap = new HashMap<String, OrganizationMember>();
        IntegratedUserDao userDao = new HibernateIntegratedUserDao();

        for (OrganizationMember orgUser : orgUsers) {
            // Loads one user per member. If two users share a name in source, the later one
            // replaces the earlier in the map.
            IntegratedUserModel user = userDao.get(orgUser.getMemberId());
            orgUserMap.put(user.getNameInSource(), orgUser);
        }

        return orgUserMap;
    }

    private static List<BaseObjectId> convertToUserIds(Collection<IntegratedUserModel> users) {
        List<BaseObjectId> userIds = new ArrayList<BaseObjectId>();

        for (IntegratedUserModel user : users) {
            userIds.add(user.getUserId());
        }

        return userIds;
    }

    private static List<BaseObjectId> convertToUserIds(Collection<String> namesInSrc,
            Map<String, IntegratedUserModel> userMap) {
        List<BaseObjectId> userIds = new ArrayList<BaseObjectId>();

        for (String name : namesInSrc) {
            userIds.add(userMap.get(name).getUserId());
        }

        return userIds;
    }

    private static Map<String, IntegratedUserModel> createUserMap(
            Collection<IntegratedUserModel> users) {
        Map<String, IntegratedUserModel> userMap = new HashMap<String, IntegratedUserModel>();

        for (IntegratedUserModel user : users) {
            // Keyed by name in source. A duplicate name keeps only the last user.
            userMap.put(user.getNameInSource(), user);
        }

        return userMap;
    }

    private static Map<String, Group> createGroupMap(Collection<Group> groups) {
        Map<String, Group> groupMap = new HashMap<String, Group>();

        for (Group grp : groups) {
            groupMap.put(grp.getNameInSource(), grp);
        }

        return groupMap;
    }

    public static void updateGroupMembership(IntegratedUserModel user, ILdapUser ldapUser) {
        // Membership is replaced outright with the LDAP groups that already exist locally for this
        // source. LDAP groups without a local Group are dropped, and an empty list clears all
        // memberships without a query.
        List<String> groupNamesInSrc = getGroupNamesInSource(ldapUser.getGroups());
        Set<Group> groupSet = new HashSet<Group>();

        if (groupNamesInSrc.size() > 0) {
            GroupDao groupDao = new HibernateGroupDao();
            List<Group> groups = groupDao.getGroups(user.getSourceId(), groupNamesInSrc);
            groupSet.addAll(groups);
        }

        user.setGrps(groupSet);
        IntegratedUserDao userDao = new HibernateIntegratedUserDao();
        userDao.update(user);
    }

    private static List<String> getGroupNamesInSource(List<ILdapGroup> groups) {
        ArrayList<String> names = new ArrayList<String>();

        for (ILdapGroup group : groups) {
            names.add(group.getObjectIdentifier());
        }

        return names;
    }

    public static boolean updateUser(BaseObjectId userId, ILdapUser ldapUser) {
        IntegratedUserDao userDao = new HibernateIntegratedUserDao();
        IntegratedUserModel user = userDao.get(userId);
        // The old username is kept for the clash notification, because the setters below overwrite
        // it before the transaction starts.
        String oldUsername = user.getUsername();

        user.setEmail(ldapUser.getEmail());
        user.setFullname(ldapUser.getDisplayName());
        user.setPhone(ldapUser.getPhone());
        user.setUsername(ldapUser.getUsername());

        boolean success = false;

        Conversation conversation = ConversationFactory.getConversation();
        // The user row, the organization usernames and the group membership are committed together
        // or not at all.
        conversation.beginTransaction();

        try {
            userDao.update(user);
            updateOrgUsernames(user, oldUsername);
            updateGroupMembership(user, ldapUser);
            conversation.commitTransaction();

            success = true;
        } catch (LdapSyncUserRenameException ex) {
            // We catch the LdapSyncUserRenameException so we can notify the administrator
            // that renaming the user would result in more than one user with the same
            // username in an organization. This user's changes are rolled back.
            conversation.rollBackTransactionIfActive();
            // The notification is sent only after the rename has been rolled back.
            notifyAdminOnSyncFail(user, oldUsername);
        } finally {
            // Rolls back whatever is still active. Runtime errors other than a rename clash
            // propagate to the caller after this.
            conversation.rollBackTransactionIfActive();
        }

        return success;
    }

    private static void notifyAdminOnSyncFail(IntegratedUserModel user, String oldUsername) {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        List<IOrganizationMember> orgUsers = orgMemberDao.findOrgMembersByMemberTypeAndMemberId(
            EnumMemberType.User, user.getUserId());
        List<String> orgNames = new ArrayList<String>();

        for (IOrganizationMember orgUser : orgUsers) {
            orgNames.add(orgUser.GetOrg().getDisplayName());
        }

        LdapUtility.sendLdapUserSyncErrorEmail(oldUsername, user.getUsername(), orgNames);
    }

    private static void updateOrgUsernames(IntegratedUserModel user, String oldName) {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();

        try {
            orgMemberDao.updateOrgUsernames(user);
        } catch (ConstraintViolationException ex) {
            // A constraint violation while renaming organization members means the new username
            // already exists in an organization. It is translated so updateUser can catch it.
            throw new LdapSyncUserRenameException(ex, oldName, user.getUsername());
        }
    }

    public static void updateGroup(Group group, ILdapGroup ldapGroup) {
        // The name is changed before the transaction. If the update or the organization rename
        // fails, the transaction is rolled back and the error propagates.
        group.setName(ldapGroup.getName());

        GroupDao groupDao = new HibernateGroupDao();
        Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();

        try {
            groupDao.update(group);
            updateOrgGroupNames(group);
            conversation.commitTransaction();
        } finally {
            conversation.rollBackTransactionIfActive();
        }
    }

    private static void updateOrgGroupNames(Group grp) {
        OrganizationMemberDao orgMemberDao = new HibernateOrganizationMemberDao();
        orgMemberDao.updateOrgGroupNames(grp);
    }

    public static Collection<IntegratedUserModel> getAllUsersFromMemberSource(
            BaseObjectId memberSourceId) {
        IntegratedUserDao userDao = new HibernateIntegratedUserDao();
        return userDao.getUsersBySource(memberSourceId);
    }

    public static Collection<Group> getAllGroupsFromMemberSource(BaseObjectId memberSourceId) {
        GroupDao groupDao = new HibernateGroupDao();
        return groupDao.findGroupsBySourceId(memberSourceId);
    }
}
