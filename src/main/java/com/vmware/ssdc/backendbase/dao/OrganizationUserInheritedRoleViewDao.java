/*
 * Declares the queries on the inherited-role view, each limited to one organization.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.view.OrganizationUserInheritedRoleView;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

/**
 * Read access to the view of the roles that org users inherit through their groups.
 */
public interface OrganizationUserInheritedRoleViewDao extends BaseDao<OrganizationUserInheritedRoleView, BaseObjectId> {
   /**
    * All view rows of the org, the same as findOrgUserInheritedRoleViewByRoleIds with null
    * roleIds.
    */
   public List<OrganizationUserInheritedRoleView> getOrgUserInheritedRoleViews(BaseObjectId orgId);

   /**
    * Null or empty roleIds means every row of the org.
    */
   public List<OrganizationUserInheritedRoleView> findOrgUserInheritedRoleViewByRoleIds(List<BaseObjectId> roleIds,
         BaseObjectId orgId);
}
