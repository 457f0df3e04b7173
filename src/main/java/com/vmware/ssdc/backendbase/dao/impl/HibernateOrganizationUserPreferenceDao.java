/*
 * Reads and deletes the single preference record kept for each organization member, found by its
 * orgUserId column.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.OrganizationUserPreferenceDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationUserPreference;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * @see OrganizationUserPreferenceDao
 */
public class HibernateOrganizationUserPreferenceDao extends AbstractHibernateDao<OrganizationUserPreference, BaseObjectId> implements
      OrganizationUserPreferenceDao {

    /**
     * Created once when the class loads and returned by getInstance, so every caller of that
     * method shares one DAO object.
     */
    private static OrganizationUserPreferenceDao instance = new HibernateOrganizationUserPreferenceDao();
   
    public static OrganizationUserPreferenceDao getInstance() {
        return instance;
    }
   
    protected Class<OrganizationUserPreference> getModelClass() {
        return OrganizationUserPreference.class;
    }
    
    @Override
    public OrganizationUserPreference getOrganizationUserPreferenceByOrgUserId(BaseObjectId orgMemberId) {
        Criteria criteria = createCriteria(OrganizationUserPreference.class);
        criteria.add(Restrictions.eq("orgUserId", orgMemberId));
        // Returns null when the member has no preference. More than one row for the member makes
        // uniqueResult throw.
        return (OrganizationUserPreference) criteria.uniqueResult();
    }

    @Override
    public void deleteUserPreferenceByOrgMemeberId(BaseObjectId orgUserId) {
        OrganizationUserPreference orgUserPreference = getOrganizationUserPreferenceByOrgUserId(orgUserId);
        // A missing preference is skipped, so deleting for a member who has none does nothing.
        if (orgUserPreference != null) {
            this.delete(orgUserPreference);
        }
    }
}
