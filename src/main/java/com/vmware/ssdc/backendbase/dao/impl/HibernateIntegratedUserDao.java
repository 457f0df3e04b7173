/*
 * Stores, finds and deletes integrated users by source or by source and name in source. Its delete
 * override clears a user's grps collection before the user is deleted.
 * deleteUnreferencedSystemLdapUsers uses that same delete to purge system LDAP users that no
 * organization membership refers to.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.IntegratedUserDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

public class HibernateIntegratedUserDao extends AbstractHibernateDao<IntegratedUserModel, BaseObjectId> implements IntegratedUserDao {

    @Override
    protected Class<IntegratedUserModel> getModelClass() {
        return IntegratedUserModel.class;
    }

    @Override
    public void delete(IntegratedUserModel user) {
        // Emptying the group collection drops the user's group links before the user row itself is
        // deleted.
        user.getGrps().clear();

        super.delete(user);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IntegratedUserModel> getUsersBySource(BaseObjectId sourceId) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("sourceId", sourceId));

        List<IntegratedUserModel> users = criteria.list();
        return users;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IntegratedUserModel> deleteUnreferencedSystemLdapUsers() {
        StringBuilder unreferencedUsersQuery = new StringBuilder();

        unreferencedUsersQuery.append(String.format(
                "SELECT usr FROM %1$s usr ",
                IntegratedUserModel.class.getName()));

        // A user qualifies when no OrganizationMember row of the User member type has memberId
        // equal to usr.userId; the group purge compares against the group id instead.
        unreferencedUsersQuery.append("WHERE usr.sourceId = :sourceId ");

        unreferencedUsersQuery.append(String.format("AND (SELECT COUNT(*) FROM %1$s orgUser ",
                OrganizationMember.class.getName()));
        unreferencedUsersQuery.append("WHERE orgUser.memberId = usr.userId ");
        unreferencedUsersQuery.append("AND orgUser.memberType = :memberType) = 0");

        Query query = createQuery(unreferencedUsersQuery.toString());

        query.setParameter("sourceId", Constants.SYS_LDAP_PROVIDER_MEMBER_SOURCE_ID);
        query.setParameter("memberType", EnumMemberType.User.getValue());
        List<IntegratedUserModel> users = query.list();

        // Each user is removed through the override above; the returned list holds the deleted
        // users, or is empty when none qualified.
        for (IntegratedUserModel usr : users) {
            delete(usr);
        }

        return users;
    }

    @Override
    public IntegratedUserModel findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource) {
        // Builds the criteria from the conversation; uniqueResult returns null when no user
        // matches and throws on more than one.
        Criteria criteria = getConversation().createCriteria(getModelClass());
        criteria.add(Restrictions.eq("sourceId", sourceId));
        criteria.add(Restrictions.eq("nameInSource", nameInSource));
        return (IntegratedUserModel) criteria.uniqueResult();
    }
}
