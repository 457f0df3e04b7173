package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BusyObjectId;
import com.vmware.vcloud.common.model.BusyObjectModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

/**
 * DAO of the busy marks of objects.
 */
public interface BusyObjectDao extends BaseDao<BusyObjectModel, BusyObjectId> {

   /** The tasks that hold a busy mark on any of the entities. */
   List<TaskModel> getTasks(List<EntityRef> entities);
}
