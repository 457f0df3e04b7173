/*
 * Queries VirtualCenterModel rows. One criteria query filters on the listener state of each
 * object's nested runtime. A second method reloads each given object and collects its runtime,
 * keyed by id.
 */
package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.VcListenerState;
import com.vmware.vcloud.common.model.VcenterRuntimeModel;
import com.vmware.vcloud.common.model.VirtualCenterModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Restrictions;

public class HibernateVirtualCenterDaoImpl extends AbstractHibernateDao<VirtualCenterModel, BaseObjectId>
      implements VirtualCenterDao {

   @Override
   protected Class<VirtualCenterModel> getModelClass() {
      return VirtualCenterModel.class;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<VirtualCenterModel> findAllValidVCenters() {
      // The path "vcenterRuntime.listenerState" reaches into the runtime property. Any state other
      // than the two listed counts as valid, including constants that may later be added to
      // VcListenerState.
      return createCriteria().add(Restrictions.not(Restrictions.in("vcenterRuntime.listenerState",
            Arrays.asList(VcListenerState.INVALID_SETTINGS, VcListenerState.UNSUPPORTED)))).list();
   }

   @Override
   public Map<BaseObjectId, VcenterRuntimeModel> getVcRuntime(List<VirtualCenterModel> vcList) {
      // LinkedHashMap keeps the order of vcList, so callers iterating the map see the objects in
      // the order they passed them.
      Map<BaseObjectId, VcenterRuntimeModel> result = new LinkedHashMap<BaseObjectId, VcenterRuntimeModel>();
      for (VirtualCenterModel vc : vcList) {
         // Objects for which refresh returns false are not put in the map; per VirtualCenterDao,
         // these are the ones whose row is gone.
         if (refresh(vc)) {
            // getVcenterRuntime is read after the refresh, so the map holds the reloaded runtime.
            result.put(vc.getId(), vc.getVcenterRuntime());
         }
      }
      return result;
   }
}
