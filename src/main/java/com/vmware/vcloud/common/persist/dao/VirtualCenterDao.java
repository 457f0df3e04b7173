package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.VcenterRuntimeModel;
import com.vmware.vcloud.common.model.VirtualCenterModel;

import java.util.List;
import java.util.Map;

/**
 * The registered vCenter servers (table virtual_center).
 */
public interface VirtualCenterDao extends BaseDao<VirtualCenterModel, BaseObjectId> {

   /** The vCenters a cell may listen to: listener state neither INVALID_SETTINGS nor UNSUPPORTED. */
   List<VirtualCenterModel> findAllValidVCenters();

   /**
    * Re-reads the given vCenters from the database and returns their run-time state by vCenter id
    * (the same objects their getVcenterRuntime() returns afterwards). vCenters whose row is gone
    * are left out.
    */
   Map<BaseObjectId, VcenterRuntimeModel> getVcRuntime(List<VirtualCenterModel> vcList);
}
