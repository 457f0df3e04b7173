package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.security.TrustStoreTag;
import com.vmware.vcloud.common.model.security.TruststoreModel;

/**
 * The stored trust stores, one per tag.
 */
public interface TruststoreDao extends BaseDao<TruststoreModel, BaseObjectId> {

   /** The store with this tag, or null. */
   TruststoreModel getByTag(TrustStoreTag tag);
}
