/*
 * Finds an organization's identity provider of a given type and deletes all providers of an
 * organization.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.IdentityProviderDao;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.IdentityProviderModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateIdentityProviderDao extends
                                          AbstractHibernateDao<com.vmware.vcloud.common.model.identity.IdentityProviderModel, BaseObjectId>
                                          implements IdentityProviderDao {

    @Override
    protected Class<com.vmware.vcloud.common.model.identity.IdentityProviderModel> getModelClass() {
        return IdentityProviderModel.class;
    }

    @Override
    public IdentityProviderModel getByOrgIdAndType(BaseObjectId orgId, IdentityProviderType type) {
        Criteria criteria = createCriteria(getModelClass());
        criteria.add(Restrictions.eq("orgId", orgId));
        criteria.add(Restrictions.eq("type", type));

        // uniqueResult assumes at most one provider per org and type and throws otherwise; it
        // returns null when none exists.
        return (IdentityProviderModel)criteria.uniqueResult();
    }

    @Override
    public void deleteByOrgId(BaseObjectId orgId) {
        Criteria criteria = createCriteria(getModelClass());
        criteria.add(Restrictions.eq("orgId", orgId));

        // Loads the org's providers and deletes them one at a time through the base delete instead
        // of a bulk statement, so entity-level deletion applies to each; an org with no providers
        // deletes nothing.
        List<IdentityProviderModel> providers = criteria.list();
        for (IdentityProviderModel provider : providers) {
            super.delete(provider);
        }
    }

}
