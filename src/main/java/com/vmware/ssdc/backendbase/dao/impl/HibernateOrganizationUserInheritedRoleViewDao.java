/*
 * Reads OrganizationUserInheritedRoleView rows for one organization, optionally narrowed to a set
 * of role ids.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.OrganizationUserInheritedRoleViewDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.view.OrganizationUserInheritedRoleView;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * @see OrganizationUserInheritedRoleViewDao
 */
public class HibernateOrganizationUserInheritedRoleViewDao extends AbstractHibernateDao<OrganizationUserInheritedRoleView, BaseObjectId> implements OrganizationUserInheritedRoleViewDao {

    protected Class<OrganizationUserInheritedRoleView> getModelClass() {
        return OrganizationUserInheritedRoleView.class;
    }

    @Override
    public List<OrganizationUserInheritedRoleView> getOrgUserInheritedRoleViews(BaseObjectId orgId) {
        // Delegates to the base class helper, with the orgId part of the composite key as the
        // single equality filter.
        return findListByCriteria("id.orgId", orgId);
    }
    
    @Override
    public List<OrganizationUserInheritedRoleView> findOrgUserInheritedRoleViewByRoleIds(List<BaseObjectId> roleIds, BaseObjectId orgId) {
        Criteria criteria = createCriteria(OrganizationUserInheritedRoleView.class);
        // A null or empty role list adds no role filter, so every view row of the org is returned
        // rather than none, and no empty in clause is ever built.
        if (!CollectionUtils.isEmpty(roleIds)) {
            criteria.add(Restrictions.in("id.appRoleId", roleIds));
        }
        criteria.add(Restrictions.eq("id.orgId", orgId));
        return criteria.list();
    }


}
