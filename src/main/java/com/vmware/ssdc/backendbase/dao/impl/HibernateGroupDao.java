/*
 * Stores, finds and deletes Group entities. Groups can be found by name, by source and name in
 * source, or by source alone, and the users of a group can be listed. Organization group views can
 * be read by org and by group. Every delete path here goes through the overridden delete, which
 * first takes the group out of each member user's grps collection.
 * deleteUnreferencedSystemLdapGroups purges system LDAP groups that no organization membership
 * refers to.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.GroupDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.view.OrganizationGroupView;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class HibernateGroupDao extends AbstractHibernateDao<Group, BaseObjectId> implements GroupDao {

    @Override
    protected Class<Group> getModelClass() {
        return Group.class;
    }

    @Override
    public void delete(Group group) {

        // Finds users through a join on their grps collection; removing the group from each one
        // first means no loaded user still links to the deleted group.
        List<IntegratedUserModel> users = getUsers(group.getId());
        for (IntegratedUserModel user : users) {
            user.getGrps().remove(group);
        }
        super.delete(group);
    }

    @Override
    public List<Group> deleteUnreferencedSystemLdapGroups() {
        StringBuilder unreferenceGroupQuery = new StringBuilder();

        // HQL keeps groups from the system LDAP source for which the correlated subquery counts
        // zero OrganizationMember rows with memberId equal to the group id and the Group member
        // type.
        unreferenceGroupQuery.append(String.format(
                "SELECT grp FROM %1$s grp ",
                Group.class.getName()));

        unreferenceGroupQuery.append("WHERE grp.sourceId = :sourceId ");

        unreferenceGroupQuery.append(String.format("AND (SELECT COUNT(*) FROM %1$s orgGrp ",
                OrganizationMember.class.getName()));
        unreferenceGroupQuery.append("WHERE orgGrp.memberId = grp.id ");
        unreferenceGroupQuery.append("AND orgGrp.memberType = :memberType) = 0 ");

        Query query = createQuery(unreferenceGroupQuery.toString());

        query.setParameter("sourceId", Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID);
        query.setParameter("memberType", EnumMemberType.Group.getValue());

        @SuppressWarnings("unchecked")
        List<Group> groups = query.list();

        // Each group passes through the overridden delete; the returned list holds the deleted
        // entities, or is empty when nothing was unreferenced.
        for (Group grp : groups) {
            delete(grp);
        }

        return groups;
    }

    @Override
    @Deprecated
    public Group findGroupByName(String name) {
        // Exact match on the name property; uniqueResult throws if several groups share the name.
        return getGroup("name", name);
    }

    @Deprecated
    public boolean groupExists(String name) {
        // Builds the criteria from the conversation directly and only tests whether any unique
        // match exists.
        Criteria criteria = getConversation().createCriteria(Group.class);
        criteria.add(Restrictions.eq("name", name));
        Object object = criteria.uniqueResult();
        return object != null;
    }

    private Group getGroup(String fieldName, Object fieldValue) {
        Criteria criteria = getConversation().createCriteria(Group.class);
        criteria.add(Restrictions.eq(fieldName, fieldValue));
        return (Group) criteria.uniqueResult();
    }

    @Override
    public List<Group> getAllGroups() {
        Criteria criteria = createCriteria();
        return criteria.list();
    }

    @Override
    public List<Group> findGroupsBySourceId(BaseObjectId sourceId) {
        // Delegates to the base class's single-property list helper.
        return findListByCriteria("sourceId", sourceId);
    }

    @Override
    public Group getGroup(BaseObjectId sourceId, String nameInSource) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("sourceId", sourceId));
        criteria.add(Restrictions.eq("nameInSource", nameInSource));
        return (Group)criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Group> getGroups(BaseObjectId sourceId, List<String> namesInSource) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("sourceId", sourceId));
        // Matches groups from one source whose nameInSource is any of the given names.
        criteria.add(Restrictions.in("nameInSource", namesInSource));
        List<Group> result = criteria.list();
        return result;
    }

    @Override
    public boolean groupExists(BaseObjectId sourceId, String nameInSource) {
        Group grp = getGroup(sourceId, nameInSource);
        return grp != null;
    }

    @Override
    public List<IntegratedUserModel> getUsers(BaseObjectId groupId) {
        // createCriteria("grps") joins users to their groups, so the id restriction applies to the
        // joined group rather than the user.
        @SuppressWarnings("unchecked")
        List<IntegratedUserModel> users =  (List<IntegratedUserModel>) createCriteria(IntegratedUserModel.class)
                .createCriteria("grps")
                .add(Restrictions.eq("id", groupId))
                .list();
        return users;
    }

    @Override
    public OrganizationGroupView getOrganizationGroup(BaseObjectId orgMemberId) {
        // Matches on the org member part of the view's composite id; uniqueResult throws on more
        // than one row.
        Criteria criteria = createCriteria(OrganizationGroupView.class);
        criteria.add(Restrictions.eq("id.orgMemberId", orgMemberId));
        return (OrganizationGroupView) criteria.uniqueResult();
    }

    @Override
    public List<OrganizationGroupView> getOrganizationGroups(List<BaseObjectId> groupIds,
                                                             BaseObjectId orgId) {
        // A null or empty id list returns an empty list without querying.
        if (groupIds == null || groupIds.size() == 0) {
            return new ArrayList<OrganizationGroupView>();
        }

        Criteria criteria = createCriteria(OrganizationGroupView.class);

        // ORs one equality per group id and ANDs the org; for ids [g1, g2] and org o this selects
        // (groupId g1 or g2) and orgId o.
        Disjunction orIds = Restrictions.disjunction();

        for (BaseObjectId groupId : groupIds) {
            orIds.add(Restrictions.eq("id.groupId", groupId));
        }

        criteria.add(orIds);

        criteria.add(Restrictions.eq("id.orgId", orgId));

        // Collapses repeated root rows in the result.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        return criteria.list();
    }

    @Override
    public List<OrganizationGroupView> getGroupsByOrgId(BaseObjectId orgId) {
        Criteria criteria = createCriteria(OrganizationGroupView.class);
        criteria.add(Restrictions.eq("id.orgId", orgId));

        return criteria.list();
    }

    @Override
    public void deleteGroup(BaseObjectId groupId) {
        Criteria userGroupCriteria = createCriteria();
        userGroupCriteria.add(Restrictions.eq("id", groupId));
        // Loads the users collection with a separate select; groupId must exist since the group is
        // dereferenced unchecked, and the final delete runs the override, which detaches users
        // again through getUsers.
        userGroupCriteria.setFetchMode("users", FetchMode.SELECT);
        Group group = (Group) userGroupCriteria.uniqueResult();

        for (IntegratedUserModel user : group.getUsers()) {
            user.getGrps().remove(group);
        }
        delete(group);
    }

}
