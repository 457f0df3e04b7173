/*
 * Reads federation settings by org id and lists the settings whose expiration date falls before a
 * given cutoff.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.FederationSettingsDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.FederationSettingsModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateFederationSettingsDao extends
                                            AbstractHibernateDao<FederationSettingsModel, BaseObjectId>
                                            implements FederationSettingsDao {

    @Override
    protected Class<FederationSettingsModel> getModelClass() {
        return FederationSettingsModel.class;
    }

    @Override
    public FederationSettingsModel get(BaseObjectId orgId) {
        // Delegates to the base lookup by primary key, which callers supply as the org id.
        return super.get(orgId);
    }

    @Override
    public List<FederationSettingsModel> getExpired(Date expirationDate) {
        Criteria criteria = createCriteria();
        // Strictly less than, so a row expiring exactly at the cutoff is not returned.
        criteria.add(Restrictions.lt("expirationDate", expirationDate));
        return criteria.list();
    }

}
