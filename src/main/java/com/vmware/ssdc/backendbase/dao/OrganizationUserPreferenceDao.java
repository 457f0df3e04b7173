/*
 * Declares storage access for organization user preferences, with one read and one delete, both
 * keyed by an org member id rather than by the preference's own id.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationUserPreference;
import com.vmware.vcloud.common.persist.dao.BaseDao;

public interface OrganizationUserPreferenceDao extends BaseDao<OrganizationUserPreference, BaseObjectId> {
   
   public OrganizationUserPreference getOrganizationUserPreferenceByOrgUserId(BaseObjectId orgUserId);
   
   public void deleteUserPreferenceByOrgMemeberId(BaseObjectId orgMemberId);
}
