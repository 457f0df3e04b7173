/*
 * Declares storage access for organizations, stored as Organization but mostly returned through
 * IOrganization or as OrgSpec listings. Lookups go by id or name, list every organization, or list
 * only the specs reachable by a given user id.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface OrganizationDao extends BaseDao<Organization, BaseObjectId> {
   public IOrganization findOrgById(BaseObjectId id);

   public IOrganization findOrgByName(String name);

   public List<IOrganization> getAllOrgs();

   public List<IOrganization> getAllOrganizations();

   public List<OrgSpec> getAllOrganizationSpecs();

   /**
    * Filters by a user id rather than an organization id, so the result depends on that user's
    * access.
    */
   public List<OrgSpec> getOrganizationSpecsAccessibleByUser(BaseObjectId userId);

   @Deprecated
   public Organization get(BaseObjectId id);
}
