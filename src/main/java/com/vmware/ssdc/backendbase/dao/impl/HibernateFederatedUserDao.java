/*
 * Finds federated users of one identity provider, either all of them or a single user whose user
 * id matches case-insensitively.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.FederatedUserDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateFederatedUserDao extends
                                       AbstractHibernateDao<FederatedUserModel, BaseObjectId>
                                       implements FederatedUserDao {

    @Override
    protected Class<FederatedUserModel> getModelClass() {
        return FederatedUserModel.class;
    }

    @Override
    public List<FederatedUserModel> getByProvider(BaseObjectId providerId) {
        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("providerId", providerId));
        // Returns the raw Criteria list, which is empty when the provider has no users.
        return criteria.list();
    }

    @Override
    public FederatedUserModel getByProviderAndUser(BaseObjectId providerId,
                                                   String userId) {

        Criteria criteria = createCriteria();
        criteria.add(Restrictions.eq("providerId", providerId));
        // Because of ignoreCase, "Bob" and "bob" count as the same user, and uniqueResult throws
        // if a provider holds more than one such match.
        criteria.add(Restrictions.eq("userId", userId).ignoreCase());

        return (FederatedUserModel) criteria.uniqueResult();
    }

}
