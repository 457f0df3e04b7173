/*
 * Declares DAO access to ObjectConfig rows, keyed by ObjectConfigId, with a read and a delete that
 * both select by the object type and id pair.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.ObjectConfig;
import com.vmware.vcloud.common.model.ObjectConfigId;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface ObjectConfigDao extends BaseDao<ObjectConfig, ObjectConfigId> {
   public void deleteByObjectTypeObjectId(String type, BaseObjectId id);

   public List<ObjectConfig> getByObjectTypeObjectId(String type, BaseObjectId id);
}
