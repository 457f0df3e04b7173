/*
 * Looks up federated groups that belong to one identity provider and deletes a single group. Group
 * ids are compared case-insensitively. Before deleting a group, deleteGroup removes it from the
 * group collection of each of its users.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.FederatedGroupDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

public class HibernateFederatedGroupDao extends
                                        AbstractHibernateDao<FederatedGroupModel, BaseObjectId>
                                        implements FederatedGroupDao {

    @Override
    protected Class<FederatedGroupModel> getModelClass() {
        return FederatedGroupModel.class;
    }

    @Override
    public List<FederatedGroupModel> getByProvider(BaseObjectId providerId) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("providerId", providerId));

        return criteria.list();
    }

    @Override
    public FederatedGroupModel getByProviderAndGroup(BaseObjectId providerId,
                                                     String groupId) {

        Criteria criteria = createCriteria();

        criteria.add(Restrictions.eq("providerId", providerId));

        // Case-insensitive match, so "Admins" and "admins" select the same row; uniqueResult
        // throws if more than one row matches.
        criteria.add(Restrictions.eq("groupId", groupId).ignoreCase());

        return (FederatedGroupModel) criteria.uniqueResult();
    }

    @Override
    public Set<FederatedGroupModel> getByProviderAndGroupIds(
                                                             BaseObjectId providerId,
                                                             Collection<String> groupIdList) {

        // A null or empty id collection returns an empty set without querying.
        if (groupIdList == null || groupIdList.size() == 0) {
            return new HashSet<FederatedGroupModel>();
        }

        Criteria criteria = createCriteria();

        criteria.add(Restrictions.eq("providerId", providerId));

        // Builds one case-insensitive equality per id, joined by OR and ANDed with the provider;
        // for ids ["a","B"] it matches groupId a or B in any case.
        Disjunction orIds = Restrictions.disjunction();

        for (String groupId : groupIdList) {
            orIds.add(Restrictions.eq("groupId", groupId).ignoreCase());
        }

        criteria.add(orIds);

        // Collapses repeated root rows; the HashSet below would also merge duplicates.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        return new HashSet<FederatedGroupModel>(criteria.list());
    }

    @Override
    public void deleteGroup(BaseObjectId groupId) {
        Criteria userGroupCriteria = createCriteria();
        userGroupCriteria.add(Restrictions.eq("id", groupId));
        // Loads the users collection with a separate select so the loop below can walk it.
        userGroupCriteria.setFetchMode("users", FetchMode.SELECT);
        FederatedGroupModel federatedGroup = (FederatedGroupModel) userGroupCriteria.uniqueResult();

        // groupId must name an existing group because the result is used without a null check;
        // taking the group out of each user's grps clears the user-group links before the group
        // row is deleted.
        for (FederatedUserModel user : federatedGroup.getUsers()) {
            user.getGrps().remove(federatedGroup);
        }
        delete(federatedGroup);
    }
}
