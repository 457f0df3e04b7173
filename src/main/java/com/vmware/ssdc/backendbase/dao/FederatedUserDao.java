/*
 * Declares storage access for federated users keyed by BaseObjectId, listing all users of a
 * provider or finding one by provider and user name.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface FederatedUserDao extends BaseDao<FederatedUserModel, BaseObjectId> {
   public List<FederatedUserModel> getByProvider(BaseObjectId providerId);

   public FederatedUserModel getByProviderAndUser(BaseObjectId providerId, String userName);
}
