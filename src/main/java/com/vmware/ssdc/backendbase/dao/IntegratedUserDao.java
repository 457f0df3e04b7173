/*
 * Declares storage access for integrated users, read through a source id: either every user of
 * that source, or one user by its name in the source.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface IntegratedUserDao extends BaseDao<IntegratedUserModel, BaseObjectId> {
   public List<IntegratedUserModel> getUsersBySource(BaseObjectId sourceId);

   /**
    * The signature returns a list of IntegratedUserModel, the same shape as the group counterpart
    * in GroupDao.
    */
   public List<IntegratedUserModel> deleteUnreferencedSystemLdapUsers();

   public IntegratedUserModel findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource);
}
