/*
 * DAO for FailedCellModel rows whose Integer primary key is the instance id, so a lookup by
 * instance id is a plain get() by key.
 */
package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.FailedCellModel;

import java.util.List;

public class HibernateFailedCellDaoImpl extends AbstractHibernateDao<FailedCellModel, Integer> {

   @Override
   protected Class<FailedCellModel> getModelClass() {
      return FailedCellModel.class;
   }

   public List<FailedCellModel> findFailedCellByScheduledState(boolean scheduled) {
      // Returns all failed cells whose "scheduled" property equals the flag, using the inherited
      // list-criteria helper.
      return findListByCriteria("scheduled", scheduled);
   }

   /** The failed run with this instance id, or null. */
   public FailedCellModel findFailedCellByInstanceId(Integer instanceId) {
      return get(instanceId);
   }
}
