/*
 * Declares storage access for federated groups tied to a provider id: listing them per provider,
 * finding one by name, fetching several by group ids, and deleting one by its own id.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FederatedGroupDao extends BaseDao<FederatedGroupModel, BaseObjectId> {
   public List<FederatedGroupModel> getByProvider(BaseObjectId providerId);

   FederatedGroupModel getByProviderAndGroup(BaseObjectId providerId, String groupName);

   /**
    * The declared Set type holds no duplicate entries and promises no order, even if groupIds
    * repeats a value.
    */
   Set<FederatedGroupModel> getByProviderAndGroupIds(BaseObjectId providerId, Collection<String> groupIds);

   void deleteGroup(BaseObjectId groupId);
}
