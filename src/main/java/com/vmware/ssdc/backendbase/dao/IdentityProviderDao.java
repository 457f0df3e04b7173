/*
 * Declares storage access for identity provider records. An organization id together with an
 * IdentityProviderType selects one provider, and a delete takes only the organization id.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.identity.IdentityProviderModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

public interface IdentityProviderDao extends BaseDao<IdentityProviderModel, BaseObjectId> {
   public IdentityProviderModel getByOrgIdAndType(BaseObjectId orgId, IdentityProviderType type);

   public void deleteByOrgId(BaseObjectId orgId);

}
