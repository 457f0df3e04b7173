/*
 * Hibernate data access for organization membership rows, where each OrganizationMember links an
 * organization to a member that is a user, a group or another organization, told apart by an
 * integer memberType. Most lookups start from createOrgMemberCriteria, which fixes the member
 * type, and then add organization, member id, name or role restrictions. Other methods build HQL
 * strings that join members to User or Group entities, or that run bulk updates of the stranded,
 * in-sync and name columns. Read methods either return the persistent OrganizationMember models or
 * wrap each one through buildOrgMemberFromModel into a COrganizationMember built for the row's
 * member type. A shared instance is handed out by getInstance, and queries are created through
 * inherited helpers such as createCriteria, createQuery and getConversation.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.COrganizationMember;
import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.library.exceptions.LMCouldNotFindObjectWithID;
import com.vmware.ssdc.util.StringUtil;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.PossibleStrandedUser;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.view.OrganizationUserView;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Implementation of {@link OrganizationMemberDao}.
 */
public class HibernateOrganizationMemberDao extends AbstractHibernateDao<OrganizationMember, BaseObjectId> implements
        OrganizationMemberDao {

    /**
     * Eagerly created shared instance returned by getInstance; the class holds no per-call state
     * besides the constant property path, so one object can serve every caller.
     */
    private static OrganizationMemberDao instance = new HibernateOrganizationMemberDao();

    public static OrganizationMemberDao getInstance() {
        return instance;
    }

    /**
     * Property path for the owning organization's id, built from the org association and its orgId
     * property; most organization filters below reuse it so the path is spelled in one place.
     */
    private final String PROPERTY_ORGANIZATION_ID = StringUtil.combinePropertyName("org", "orgId");

    @Override
    protected Class<OrganizationMember> getModelClass() {
        return OrganizationMember.class;
    }

    /**
     * Starts a criteria over OrganizationMember restricted to one member type, comparing the
     * column with the enum's numeric value because the model stores the type as an integer.
     */
    private Criteria createOrgMemberCriteria(EnumMemberType memberType) {
        Criteria criteria = createCriteria(OrganizationMember.class);
        criteria.add(Restrictions.eq("memberType", memberType.getValue()));
        return criteria;
    }

    /**
     * Adds the id of the member the row points at (the user, group or organization), not the row's
     * own orgMemberId, on top of the type filter.
     */
    private Criteria createOrgMemberCriteria(EnumMemberType memberType, BaseObjectId memberId) {
        Criteria criteria = createOrgMemberCriteria(memberType);
        criteria.add(Restrictions.eq("memberId", memberId));
        return criteria;
    }

    /**
     * Finds one member of an organization by type and name. The name match ignores case, so
     * "Alice" and "alice" find the same row; uniqueResult returns null when nothing matches and
     * throws Hibernate's NonUniqueResultException when several rows do.
     */
    public OrganizationMember getByOrganizationTypeName(BaseObjectId organizationId, int memberType, String name) {

        Criteria orgMemberCriteria = createOrgMemberCriteria(EnumMemberType.getEnum(memberType));
        orgMemberCriteria.add(Restrictions.eq("org.id", organizationId));
        orgMemberCriteria.add(Restrictions.eq("memberName", name).ignoreCase());
        return (OrganizationMember) orgMemberCriteria.uniqueResult();
    }

    /**
     * Finds the single row that ties a given member to a given organization. getOrganizationGroup
     * and getOrganizationUser delegate here with a fixed type, so a group and a user that share an
     * id are never confused.
     */
    public OrganizationMember getOrganizationMember(BaseObjectId orgID, EnumMemberType memberType, BaseObjectId memberID) {
        Criteria criteria = createOrgMemberCriteria(memberType, memberID);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgID));
        return (OrganizationMember) criteria.uniqueResult();
    }

    public OrganizationMember getOrganizationGroup(BaseObjectId organizationId, BaseObjectId memberId) {
        return getOrganizationMember(organizationId, EnumMemberType.Group, memberId);
    }

    /**
     * Name-based group lookup within one organization, case-insensitive like the user variant
     * below.
     */
    public OrganizationMember getOrganizationGroup(BaseObjectId organizatonId, String groupName) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.Group);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, organizatonId));
        criteria.add(Restrictions.eq("memberName", groupName).ignoreCase());
        return (OrganizationMember) criteria.uniqueResult();
    }

    public OrganizationMember getOrganizationUser(BaseObjectId organizatonId, String userName) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, organizatonId));
        criteria.add(Restrictions.eq("memberName", userName).ignoreCase());
        return (OrganizationMember) criteria.uniqueResult();
    }

    public OrganizationMember getOrganizationUser(BaseObjectId organizationId, BaseObjectId memberId) {
        return getOrganizationMember(organizationId, EnumMemberType.User, memberId);
    }

    /**
     * Loads rows by their orgMemberId keys through the inherited get(Collection) and wraps each in
     * a COrganizationMember.
     */
    public List<IOrganizationMember> getOrganizationMembersByOrgMemberIds(Collection<BaseObjectId> orgMemberIds) {
        return buildOrgMemberListFromModelList(get(orgMemberIds));
    }

    /**
     * Resolves the user memberships of one organization by user id; through getOrgUsers, an empty
     * id collection yields an empty list without querying.
     */
    public List<IOrganizationUser> getOrgUsersByUserId(BaseObjectId orgId, Collection<BaseObjectId> userIds) {
        return buildOrgUserListFromModelList(getOrgUsers(orgId, userIds));
    }

    /**
     * Unlike findOrgMember, a missing row is reported by throwing LMCouldNotFindObjectWithID with
     * the requested id instead of returning null.
     */
    public IOrganizationMember getOrganizationMemberByOrgMemberId(BaseObjectId orgMemberId) {
        OrganizationMember orgMemberModel = get((Serializable) orgMemberId);
        if (orgMemberModel == null) {
            throw new LMCouldNotFindObjectWithID(orgMemberId);
        }
        return buildOrgMemberFromModel(orgMemberModel);
    }

    /**
     * Returns every member of the organization regardless of type, each wrapped as a
     * COrganizationMember.
     */
    public List<IOrganizationMember> findOrgMembersByOrgId(BaseObjectId organizationId) {
        Criteria criteria = createCriteria(OrganizationMember.class);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, organizationId));
        List<OrganizationMember> list = criteria.list();
        return buildOrgMemberListFromModelList(list);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> getOrganizationGroups(BaseObjectId organizationId, BaseObjectId sourceId,
            List<String> groupNamesInSource) {

            // An empty name list returns an empty list before building an IN list with no values.
            if (groupNamesInSource.size() == 0) {
                return new ArrayList<OrganizationMember>(0);
            }
            // The HQL joins each organization member to the Group it points at (memberId equals
            // the group id) so groups can be matched by their name in an external source.
            // setParameterList expands the name collection into one placeholder per name.
            StringBuilder queryString = new StringBuilder();
            queryString.append("SELECT organizationGroup ");
            queryString.append(String.format("FROM %1$s organizationGroup, %2$s grp ",
                    OrganizationMember.class.getName(), Group.class.getName()));
            queryString.append("WHERE organizationGroup.memberId = grp.id ");
            queryString.append("AND organizationGroup.memberType = :memberType ");
            queryString.append("AND grp.sourceId = :sourceId ");
            queryString.append("AND grp.nameInSource IN (:groupNamesInSource) ");
            queryString.append("AND organizationGroup.org.orgId = :organizationId ");

            Query query = createQuery(queryString.toString());
            query.setParameter("organizationId", organizationId);
            query.setParameter("sourceId", sourceId);
            query.setParameterList("groupNamesInSource", groupNamesInSource);
            query.setParameter("memberType", EnumMemberType.Group.getValue());

            return query.list();
    }

    @Override
    public List<OrganizationMember> getOrganizationGroups(BaseObjectId orgId, List<BaseObjectId> groupIds) {
        // Same empty-input guard as the name-based overload: returns a fresh empty list without
        // querying.
        if (groupIds.size() == 0) {
            return new ArrayList<OrganizationMember>(0);
        }
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.Group);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));
        criteria.add(Restrictions.in("memberId", groupIds));

        return criteria.list();
    }

    @Override
    public void updateStandedStatus(BaseObjectId orgId, Collection<BaseObjectId> strandedUsers) {
        // Order matters: the listed rows are first set stranded, then every other user row of the
        // organization is set not stranded, so afterwards the flag matches membership in the
        // collection. Example: an organization with rows A, B and C and strandedUsers {A} ends
        // with A true and B and C false.
        strandedUsersInList(orgId, strandedUsers);
        unstrandedUsersNotInList(orgId, strandedUsers);         // Does hibernate do transaction here??? i.e., if first one passes but second fails
    }

    /**
     * Matches on orgMemberId, the row key, not the user id. Returns the executeUpdate row count,
     * or 0 without touching the database when the collection is empty. As a bulk HQL update it
     * writes to the database directly, so OrganizationMember objects already loaded in the session
     * keep their old isStranded value.
     */
    protected int strandedUsersInList(BaseObjectId orgId, Collection<BaseObjectId> userIds) {
        if (userIds.size() == 0) {
            return 0;
        }
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgUser ", OrganizationMember.class.getName()));
        updateString.append("SET orgUser.isStranded = :isStranded ");
        updateString.append(String.format("WHERE orgUser.%1$s IN (:memberIds) ", "orgMemberId"));
        updateString.append(String.format("AND orgUser.%1$s = :orgId ", PROPERTY_ORGANIZATION_ID));
        updateString.append("AND orgUser.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setBoolean("isStranded", true);
        query.setParameterList("memberIds", userIds);
        query.setParameter("memberType", EnumMemberType.User.getValue());
        query.setParameter("orgId", orgId);

        return query.executeUpdate();
    }

    /**
     * Clears the stranded flag on the organization's user rows whose orgMemberId is not in the
     * collection, returning the number of rows changed.
     */
    protected int unstrandedUsersNotInList(BaseObjectId orgId, Collection<BaseObjectId> strandedUsers) {
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgUser ", OrganizationMember.class.getName()));
        updateString.append("SET orgUser.isStranded = :isStranded WHERE ");

        // With an empty collection the NOT IN clause is left out, so the update covers every user
        // row in the organization. This condition and the memberIds binding below must stay in
        // step, because a named parameter that appears in the HQL must be bound and binding one
        // that does not appear makes the query fail.
        if (strandedUsers.size() > 0) {
            updateString.append(String.format(" orgUser.%1$s NOT IN (:memberIds) AND ", "orgMemberId"));
        }
        updateString.append(String.format("orgUser.%1$s = :orgId ", PROPERTY_ORGANIZATION_ID));
        updateString.append("AND orgUser.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setBoolean("isStranded", false);
        if (strandedUsers.size() > 0) {
            query.setParameterList("memberIds", strandedUsers);
        }
        query.setParameter("memberType", EnumMemberType.User.getValue());
        query.setParameter("orgId", orgId);

        return query.executeUpdate();
    }

    /**
     * Lists all group members of an organization as unwrapped persistent models, filtering on the
     * literal org.orgId path.
     */
    public List<OrganizationMember> getAllOrgGroups(BaseObjectId orgId) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.Group);
        criteria.add(Restrictions.eq("org.orgId", orgId));

        return criteria.list();
    }

    /**
     * User counterpart of getAllOrgGroups, also returning the persistent models as they are.
     */
    public List<OrganizationMember> getAllOrgUsers(BaseObjectId orgId) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq("org.orgId", orgId));

        return criteria.list();
    }

    @Override
    public long getEnabledLocalUsersCount(BaseObjectId orgId, Role role) {
        // Counts the organization's local users that hold the given role and are enabled. The join
        // to User supplies the external flag, and rows for external users are dropped. An HQL
        // count always yields one row, so the Long cast gets 0 rather than null when nothing
        // matches.
        StringBuilder queryString = new StringBuilder(32);
        queryString.append("SELECT count(organizationUser) ");
        queryString.append(String.format("FROM %1$s organizationUser, %2$s usr ",
                OrganizationMember.class.getName(), User.class.getName()));
        queryString.append("WHERE organizationUser.memberId = usr.userId ");
        queryString.append("AND organizationUser.memberType = :memberType ");
        queryString.append("AND organizationUser.role = :role ");
        queryString.append("AND organizationUser.isEnabled = true ");
        queryString.append("AND usr.external = false ");
        queryString.append("AND organizationUser.org.orgId = :organizationId ");

        Query query = createQuery(queryString.toString());
        query.setParameter("organizationId", orgId);
        query.setParameter("role", role);
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return (Long) query.uniqueResult();
    }


    @Override
    public List<OrganizationMember> getAllOrgUsersWithoutRole(BaseObjectId orgId) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq("org.orgId", orgId));
        criteria.add(Restrictions.isNull("role"));

        return criteria.list();
    }

    /**
     * Bulk lookup of user memberships by user id within one organization; the guard returns a new
     * mutable list for empty input instead of running an IN with no values.
     */
    public List<OrganizationMember> getOrgUsers(BaseObjectId orgId, Collection<BaseObjectId> userIds) {
        if (userIds.size() == 0) {
            return new ArrayList<OrganizationMember>();
        }
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));
        criteria.add(Restrictions.in("memberId", userIds));
        return criteria.list();
    }

    /**
     * Matches the row's own key orgMemberId; returns null when the row is absent.
     */
    public OrganizationMember findOrgMember(BaseObjectId orgMemberId) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("orgMemberId", orgMemberId));
        return (OrganizationMember)criteria.uniqueResult();
    }

    /**
     * Criteria-based counterpart of get(Collection) that returns the raw models; the input list
     * goes straight into the IN clause.
     */
    public java.util.List<OrganizationMember> findOrgMembers(List<BaseObjectId> orgMemberIds) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.in("orgMemberId", orgMemberIds));
        return (List<OrganizationMember>)criteria.list();
    }

    @SuppressWarnings("unchecked")
    public List<BaseObjectId> getOrgUserIds(BaseObjectId orgId, BaseObjectId userId,
                                            List<BaseObjectId> groupIds) {
        // Collects the orgMemberIds of every membership through which the user relates to the
        // organization, appending the results of up to four projection queries in this order: rows
        // that make this organization a member of another organization, the user's row in the
        // system organization, the user's row in this organization, and rows for the user's groups
        // in this organization. Duplicates are kept: when orgId is the system organization id, the
        // second and third queries return the same row.
        List<BaseObjectId> orgMemberIds = new LinkedList<BaseObjectId>();

        Criteria orgOrgCriteria = createOrgMemberCriteria(EnumMemberType.Organization, orgId);
        List<BaseObjectId> subOrgOrgMemberIds =
                orgOrgCriteria.setProjection(Projections.property("orgMemberId"))
                .list();
        orgMemberIds.addAll(subOrgOrgMemberIds);

        Criteria orgUserCriteria = createOrgMemberCriteria(EnumMemberType.User)
                .add(Restrictions.and(Restrictions.eq("memberId", userId),
                                      Restrictions.eq(PROPERTY_ORGANIZATION_ID, Constants.SYS_ORG_ID)));
        List<BaseObjectId> userSystemOrgIds = orgUserCriteria.setProjection(
                Projections.property("orgMemberId")).list();
        orgMemberIds.addAll(userSystemOrgIds);

        Criteria currentUserInCurrentOrg = createOrgMemberCriteria(EnumMemberType.User)
                .add(Restrictions.and(Restrictions.eq("memberId", userId),
                                      Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId)))
                .setProjection(Projections.property("orgMemberId"));
        List<BaseObjectId> currentUserInCurrentOrgIds = currentUserInCurrentOrg.list();
        orgMemberIds.addAll(currentUserInCurrentOrgIds);


        // The group query runs only for a non-empty groupIds, so an empty list just skips
        // group-derived memberships.
        if (groupIds.size() > 0) {
            Criteria groupMembership = createOrgMemberCriteria(EnumMemberType.Group)
                    .add(Restrictions.and(Restrictions.in("memberId", groupIds),
                                          Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId)))
                    .setProjection(Projections.property("orgMemberId"));
            List<BaseObjectId> groupMembershipIds = groupMembership.list();
            orgMemberIds.addAll(groupMembershipIds);
        }

        return orgMemberIds;
    }


    /**
     * Members of any type in the organization that have a non-null role, wrapped as
     * COrganizationMember objects.
     */
    public List<IOrganizationMember> findOrgMembersByOrgIdWithADefinedRole(BaseObjectId organizatinId) {
        Criteria criteria = createCriteria(OrganizationMember.class);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, organizatinId));
        criteria.add(Restrictions.isNotNull("role"));
        List<OrganizationMember> list = criteria.list();
        return buildOrgMemberListFromModelList(list) ;
    }

    /**
     * The member type arrives as an Integer and is turned into an EnumMemberType through getEnum
     * before the type filter is built.
     */
    public List<IOrganizationMember> findOrgMemberByOrgAndMemberType(BaseObjectId orgId, Integer memberType) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.getEnum(memberType));
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));
        List<OrganizationMember> list = criteria.list();
        return buildOrgMemberListFromModelList(list);
    }

    /**
     * Same as findOrgMemberByOrgAndMemberType, with the added rule that the role must be set.
     */
    public List<IOrganizationMember> findOrgMemberByOrgAndMemberTypeAndDefinedRole(
            BaseObjectId orgId, Integer memberType) {
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.getEnum(memberType));
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));
        criteria.add(Restrictions.isNotNull("role"));
        List<OrganizationMember> list = criteria.list();
        return buildOrgMemberListFromModelList(list);
    }

    /**
     * Finds every organization membership of one member across all organizations, for example each
     * organization a given user belongs to.
     */
    public List<IOrganizationMember> findOrgMembersByMemberTypeAndMemberId(
            EnumMemberType memberType, BaseObjectId memberId) {
        Criteria criteria = createOrgMemberCriteria(memberType, memberId);
        List<OrganizationMember> list = criteria.list();
        return buildOrgMemberListFromModelList(list);
    }

    /**
     * Maps an organization id to the row where that organization is itself a member. The key is
     * memberId, so when one organization is a member of several others only the last row the query
     * returns stays in the map. An empty input returns an empty map without querying.
     */
    public Map<BaseObjectId, OrganizationMember> findOrganizationOrgMembersByMemberIds(List<BaseObjectId> memberIds) {
        Map<BaseObjectId, OrganizationMember> orgMemberMap = new HashMap<BaseObjectId, OrganizationMember>();
        if (memberIds.size() == 0) {
            return orgMemberMap;
        }
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.Organization);
        criteria.add(Restrictions.in("memberId", memberIds.toArray()));
        List<OrganizationMember> list = criteria.list();
        for (OrganizationMember orgMember : list) {
            orgMemberMap.put(orgMember.getMemberId(), orgMember);
        }
        return orgMemberMap;
    }

    /**
     * Counts the organization's user members whose User comes from the given source, joining
     * memberId to the user's userId.
     */
    public long getOrgUsersCountBySource(BaseObjectId orgId, BaseObjectId memberSourceId) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT count(organizationUser) ");
        queryString.append(String.format("FROM %1$s organizationUser, %2$s usr ",
                OrganizationMember.class.getName(), User.class.getName()));
        queryString.append("WHERE organizationUser.memberId = usr.userId ");
        queryString.append("AND organizationUser.memberType = :memberType ");
        queryString.append("AND usr.sourceId = :sourceId ");
        queryString.append("AND organizationUser.org.orgId = :organizationId ");

        Query query = createQuery(queryString.toString());
        query.setParameter("organizationId", orgId);
        query.setParameter("sourceId", memberSourceId);
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return (Long) query.uniqueResult();
    }

    /**
     * Group counterpart of the source count, joining memberId to the Group id; count returns one
     * row even with no match, giving 0.
     */
    public long getOrgGroupsCountBySource(BaseObjectId orgId, BaseObjectId memberSourceId) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT count(organizationGrp) ");
        queryString.append(String.format("FROM %1$s organizationGrp, %2$s grp ",
                OrganizationMember.class.getName(), Group.class.getName()));
        queryString.append("WHERE organizationGrp.memberId = grp.id ");
        queryString.append("AND organizationGrp.memberType = :memberType ");
        queryString.append("AND grp.sourceId = :sourceId ");
        queryString.append("AND organizationGrp.org.orgId = :organizationId ");

        Query query = createQuery(queryString.toString());
        query.setParameter("organizationId", orgId);
        query.setParameter("sourceId", memberSourceId);
        query.setParameter("memberType", EnumMemberType.Group.getValue());

        return (Long) query.uniqueResult();
    }

    /**
     * Sets inSync for the listed users, matched by user id (memberId, not orgMemberId), within the
     * given organization only; the overload further down applies the same change in every
     * organization.
     */
    public int updateOrgUserIsSync(BaseObjectId orgId, Collection<BaseObjectId> userIds, boolean inSync) {
        if (userIds.size() == 0) {
            return 0;
        }
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgUser ", OrganizationMember.class.getName()));
        updateString.append("SET orgUser.inSync = :inSync ");
        updateString.append("WHERE orgUser.memberId IN (:memberIds) ");
        updateString.append(String.format("AND orgUser.%1$s = :orgId ", PROPERTY_ORGANIZATION_ID));
        updateString.append("AND orgUser.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setBoolean("inSync", inSync);
        query.setParameterList("memberIds", userIds);
        query.setParameter("orgId", orgId);
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return query.executeUpdate();
    }

    /**
     * Copies the user's current username into memberName on every user membership row for that
     * user in all organizations, so name-based lookups such as getOrganizationUser by name find
     * the new name. Returns the number of rows changed.
     */
    public int updateOrgUsernames(IntegratedUserModel user) {
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgUser ", OrganizationMember.class.getName()));
        updateString.append("SET orgUser.memberName = :username ");
        updateString.append("WHERE orgUser.memberId = :userId ");
        updateString.append("AND orgUser.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setString("username", user.getUsername());
        query.setParameter("userId", user.getUserId());
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return query.executeUpdate();
    }

    /**
     * Group equivalent: renames the memberName of every membership row of this group across
     * organizations.
     */
    public int updateOrgGroupNames(Group grp) {
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgGroup ", OrganizationMember.class.getName()));
        updateString.append("SET orgGroup.memberName = :grpName ");
        updateString.append("WHERE orgGroup.memberId = :grpId ");
        updateString.append("AND orgGroup.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setString("grpName", grp.getName());
        query.setParameter("grpId", grp.getId());
        query.setParameter("memberType", EnumMemberType.Group.getValue());

        return query.executeUpdate();
    }

    /**
     * Unscoped version: with no organization filter, it sets inSync on each user membership of the
     * listed users in every organization.
     */
    public int updateOrgUserIsSync(Collection<BaseObjectId> userIds, boolean inSync) {
        if (userIds.size() == 0) {
            return 0;
        }
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgUser ", OrganizationMember.class.getName()));
        updateString.append("SET orgUser.inSync = :inSync ");
        updateString.append("WHERE orgUser.memberId IN (:memberIds) ");
        updateString.append("AND orgUser.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setBoolean("inSync", inSync);
        query.setParameterList("memberIds", userIds);
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return query.executeUpdate();
    }

    /**
     * Same as the unscoped user update, but for group membership rows.
     */
    public int updateOrgGroupIsSync(Collection<BaseObjectId> groupIds, boolean inSync) {
        if (groupIds.size() == 0) {
            return 0;
        }
        StringBuilder updateString = new StringBuilder();
        updateString.append(String.format("UPDATE %1$s orgGrp ", OrganizationMember.class.getName()));
        updateString.append("SET orgGrp.inSync = :inSync ");
        updateString.append("WHERE orgGrp.memberId IN (:memberIds) ");
        updateString.append("AND orgGrp.memberType = :memberType ");

        Query query = createQuery(updateString.toString());
        query.setBoolean("inSync", inSync);
        query.setParameterList("memberIds", groupIds);
        query.setParameter("memberType", EnumMemberType.Group.getValue());

        return query.executeUpdate();
    }

    /**
     * Returns the memberId of a user membership row; when the row has another member type or does
     * not exist, uniqueResult gives null.
     */
    public BaseObjectId getMemberIdByOrgMemberId(BaseObjectId orgMemberId) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT memberId ");
        queryString.append(String.format("FROM %1$s orgMember ",
                OrganizationMember.class.getName()));
        queryString.append(" WHERE orgMember.orgMemberId = :orgMemberId ");
        queryString.append("AND orgMember.memberType = :memberType ");

        Query query = createQuery(queryString.toString());
        query.setParameter("orgMemberId", orgMemberId);
        query.setParameter("memberType", EnumMemberType.User.getValue());

        return (BaseObjectId) query.uniqueResult();
    }

    /**
     * Wraps each model, in input order, into a LinkedList; an empty input gives an empty list.
     */
    private List<IOrganizationMember> buildOrgMemberListFromModelList(List<OrganizationMember> modelList) {
        List<IOrganizationMember> orgMembers = new LinkedList<IOrganizationMember>();
        for (OrganizationMember orgMemberModel : modelList) {
            orgMembers.add(buildOrgMemberFromModel(orgMemberModel));
        }
        return orgMembers;
    }

    /**
     * The cast relies on the object built for each row implementing IOrganizationUser; the caller
     * here passes rows from getOrgUsers, which are all of User type, and a failing cast throws
     * ClassCastException.
     */
    private List<IOrganizationUser> buildOrgUserListFromModelList(List<OrganizationMember> modelList) {
        List<IOrganizationUser> orgUsers = new LinkedList<IOrganizationUser>();
        for (OrganizationMember orgMemberModel : modelList) {
            orgUsers.add((IOrganizationUser)buildOrgMemberFromModel(orgMemberModel));
        }
        return orgUsers;
    }


    /**
     * Takes the member type from the row's stored integer, creates the wrapper for that type and
     * hands it the persistent model through setModelObject.
     */
    private IOrganizationMember buildOrgMemberFromModel(OrganizationMember orgMemberModel) {
        COrganizationMember orgMember = null;

        EnumMemberType memberType = EnumMemberType.getEnum(orgMemberModel.getMemberType());
        orgMember = new COrganizationMember(memberType);
        orgMember.setModelObject(orgMemberModel);

        return orgMember;
    }

    @Override
    public int makeNextVAppSeqNum(BaseObjectId orgId, BaseObjectId userId) {
        // Precondition: the user must be a member of the organization, since the looked-up row is
        // used without a null check.
        OrganizationMember orgUser = getOrganizationUser(orgId, userId);

        // An unset counter counts as 1: the method returns the current number and stores the next
        // one. Example: null returns 1 and stores 2; a stored 5 returns 5 and stores 6.
        Integer nextVAppSeqNum = orgUser.getNextVappSeqNum();
        if(nextVAppSeqNum == null) {
            nextVAppSeqNum = 1;
        }

        //write back to orgUser
        Conversation conversation =  ConversationFactory.getConversation();
        // The update and commit run in a transaction on the current conversation; the finally step
        // runs both on success and on any exception from update or commit, before that exception
        // propagates.
        conversation.beginTransaction();
        try{
            orgUser.setNextVappSeqNum(nextVAppSeqNum + 1);

            conversation.update(orgUser);
            conversation.commitTransaction();
        }
        finally {
            conversation.rollBackTransactionIfActive();
        }

        return nextVAppSeqNum;
    }

    /**
     * Members of the organization whose role includes the given right, found by joining role and
     * its rightses collection. In the system organization the system user is left out; in any
     * other organization members holding the admin role are left out.
     */
    public List<IOrganizationMember> findOrgMembersByOrgIdHavingRight(BaseObjectId orgId, Integer rightId) {
        Criteria orgMembersCriteria = createCriteria() ;
        orgMembersCriteria.add(Restrictions.eq("org.id", orgId)) ;
        orgMembersCriteria.createCriteria("role").createCriteria("rightses").add(Restrictions.eq("rightId", rightId)) ;
        if (Constants.SYS_ORG_ID.equals(orgId)) {
            orgMembersCriteria.add(Restrictions.ne("memberId", Constants.SYS_USER_ID)) ;
        }
        else {
            orgMembersCriteria.add(Restrictions.ne("role.roleId", Constants.ADMIN_ROLE_ID)) ;
        }
        return buildOrgMemberListFromModelList(orgMembersCriteria.list()) ;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<BaseObjectId, List<OrganizationMember>> resetAllLockoutOrgUsers() {
        // Calendar.getTime returns the same instant whatever the time zone, so the comparison
        // below is against the current moment.
        Calendar gmtCalCurrent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Get all org users who are locked out and whose lockout time (orgUser.lockoutTime)
        // is before the current GMT time.
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.isNotNull("lockoutTime"));
        criteria.add(Restrictions.lt("lockoutTime", gmtCalCurrent.getTime()));

        List<OrganizationMember> orgUsers = criteria.list();

        // Each expired user has its lockout time cleared and bad login count reset to 0, and is
        // filed under its organization id, one entry per membership row. With no expired users the
        // map stays empty and nothing is written.
        Map<BaseObjectId, List<OrganizationMember>> orgUserMap = new HashMap<BaseObjectId, List<OrganizationMember>>();
        if (orgUsers.size() > 0) {
            for (OrganizationMember orgUser : orgUsers) {
            orgUser.setLockoutTime(null);
            orgUser.setBadLogins(0);
                BaseObjectId orgId = orgUser.getOrg().getOrgId();
                List orgUserList = orgUserMap.get(orgId);

                if (orgUserList == null) {
                    orgUserList = new ArrayList<OrganizationMember>();
                    orgUserMap.put(orgId, orgUserList);
    }
                orgUserList.add(orgUser);
            }
            // All changed rows are saved in one call to the inherited update after the loop.
            update(orgUsers);
        }
        return orgUserMap;
    }

    @Override
    public void setOrgUsersStranded(Collection<OrganizationMember> users, boolean isStranded) {
        // Updates each member through its model one by one, so loaded objects and the database
        // agree, unlike the bulk HQL updates above; the assert, checked only when assertions are
        // enabled, expects User-type rows.
        for (OrganizationMember user : users) {
            assert(EnumMemberType.User.getValue().intValue() == user.getMemberType());
            user.setIsStranded(isStranded);
            update(user);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> getPossibleStrandedUsersList(BaseObjectId orgId) {
        // Queries the PossibleStrandedUser entity for the organization and projects its orgUser
        // association, so the list holds OrganizationMember objects rather than
        // PossibleStrandedUser rows.
        Conversation conversation = getConversation();
        Criteria criteria = conversation.createCriteria(PossibleStrandedUser.class);
        criteria.add(Restrictions.eq("orgId", orgId));
        criteria.setProjection(Projections.property("orgUser"));

        List<OrganizationMember> possibleStrandedUsers = criteria.list();

        return possibleStrandedUsers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> getUnstrandableUsersList(BaseObjectId orgID) {
        // Reads the organization's OrganizationUserView rows through the orgId in their composite
        // id, joins orgUser under alias bu to keep only stranded members, and returns those
        // members in query order.
        Conversation conversation = getConversation();
        Criteria criteria = conversation.createCriteria(OrganizationUserView.class);
        criteria.createAlias("orgUser", "bu");
        criteria.add(Restrictions.eq("id.orgId", orgID));
        criteria.add(Restrictions.eq("bu.isStranded", true));
        LinkedList<OrganizationMember> list = new LinkedList<OrganizationMember>();
        for (Object userO : criteria.list()) {
            OrganizationUserView buv = (OrganizationUserView) userO;
            list.add(buv.getOrgUser());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> findValidOrganizationUserByRoleId(BaseObjectId orgId, List<BaseObjectId> roleIds) {
        // Enabled, in-sync users of the organization whose role is one of roleIds; an empty list
        // applies no role filter and returns every valid user of the organization.
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));

        setupCommonFindOrgUserCriteria(criteria, roleIds);

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> findValidOrganizationUserByRoleId(List<BaseObjectId> roleIds) {
        // Same rules as the organization-scoped overload, applied across all organizations.
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);

        setupCommonFindOrgUserCriteria(criteria, roleIds);

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> findAllValidOrganizationUsers(BaseObjectId orgId) {
        // Passing null skips the role filter, leaving only the validity rules.
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);
        criteria.add(Restrictions.eq(PROPERTY_ORGANIZATION_ID, orgId));

        setupCommonFindOrgUserCriteria(criteria, null);

        return criteria.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<OrganizationMember> findAllValidOrganizationUsers() {
        // Every valid user membership in every organization, with no role filter.
        Criteria criteria = createOrgMemberCriteria(EnumMemberType.User);

        setupCommonFindOrgUserCriteria(criteria, null);

        return criteria.list();
    }

    /**
     * Shared validity rules: leaves out the system user, requires the membership to be enabled and
     * in sync, and requires its organization to be enabled through the alias o. Null or empty
     * roleIds adds no role restriction. Call it at most once per criteria, since each call
     * registers alias o again.
     */
    private void setupCommonFindOrgUserCriteria(Criteria criteria, List<BaseObjectId> roleIds) {
        if (roleIds != null && roleIds.size() > 0) {
            criteria.add(Restrictions.in("role.roleId", roleIds));
        }
        criteria.add(Restrictions.ne("memberId", Constants.SYS_USER_ID));
        criteria.add(Restrictions.eq("isEnabled", true));
        criteria.add(Restrictions.eq("inSync", true));

        criteria.createAlias("org", "o");
        criteria.add(Restrictions.eq("o.isEnabled", true));
    }
}
