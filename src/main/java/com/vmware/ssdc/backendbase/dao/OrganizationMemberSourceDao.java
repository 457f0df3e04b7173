/*
 * Declares storage access for the links between organizations and member sources. It does not
 * extend BaseDao, so its callers get only the operations listed here. These are adding a link from
 * an Organization and a MemberSourceModel, deleting one, and reading links by organization,
 * source, id, type or provider.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.OrganizationMemberSource;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.MemberSourceModel;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMemberSourceModel;

import java.util.Collection;
import java.util.List;

public interface OrganizationMemberSourceDao {
   public BaseObjectId addMemberSource(Organization organization, MemberSourceModel memberSource);

   public void deleteMemberSource(BaseObjectId memberSourceId);

   public List<OrganizationMemberSource> getByOrganizationId(BaseObjectId orgId);

   public OrganizationMemberSource getById(BaseObjectId orgMemberSourceId);

   public OrganizationMemberSource getByOrganizationIdAndSourceId(BaseObjectId orgId, BaseObjectId sourceId);

   /**
    * The count is keyed by provider id rather than source id, as is
    * getOrgsWithMemberSourceProviderId.
    */
   public int getMemberSourceRefCount(BaseObjectId providerId);

   public List<OrganizationMemberSource> getByOrgIdAndType(BaseObjectId orgId, MemberProviderType sourceType);

   /**
    * Returns the OrganizationMemberSourceModel entities, while getByOrganizationId returns
    * OrganizationMemberSource objects for the same organization id.
    */
   public List<OrganizationMemberSourceModel> getOrgMemberSources(BaseObjectId orgId);

   public Collection<Organization> getOrgsWithMemberSourceProviderId(BaseObjectId providerId, MemberProviderType sourceType);

   @Deprecated
   public OrganizationMemberSourceModel get(BaseObjectId id);

}
