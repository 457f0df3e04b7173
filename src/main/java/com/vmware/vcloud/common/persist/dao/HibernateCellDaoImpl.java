/*
 * Runs Hibernate queries over CellModel rows. Criteria queries find cells by active flag, uuid or
 * instance id. An HQL update stamps the heartbeat with the database clock, and an HQL aggregate
 * finds the highest instance id. All of these go through the createCriteria, createQuery and
 * findUniqueByCriteria helpers of the inherited DAO.
 */
package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.CellModel;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateCellDaoImpl extends AbstractHibernateDao<CellModel, BaseObjectId> implements CellDao {

   @Override
   protected Class<CellModel> getModelClass() {
      return CellModel.class;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<CellModel> findCellsByActiveState(boolean isActive) {
      // "isActive" and "instanceId" are mapped property names, not column names, and the ordering
      // gives callers the same cell order on every call.
      return createCriteria().add(Restrictions.eq("isActive", isActive))
            .addOrder(Order.asc("instanceId")).list();
   }

   /** The run with this uuid, or null. Works without an open transaction. */
   public CellModel findCellByUuid(String uuid) {
      return findUniqueByCriteria("uuid", uuid);
   }

   /**
    * Sets the heartbeat of the run with this uuid to the database's current time; returns the
    * number of rows changed (0 when the run is not registered).
    */
   public int updateHeartbeat(String uuid) {
      // V_CURRENT_TIMESTAMP() is registered by ExtendedPostgreSQLDialect, so every run's heartbeat
      // is stamped by the database's clock rather than the clock of its own JVM.
      return createQuery("UPDATE com.vmware.vcloud.common.model.CellModel c "
            + "SET c.heartbeat = V_CURRENT_TIMESTAMP() WHERE c.uuid = :uuid")
            .setString("uuid", uuid).executeUpdate();
   }

   /** The highest instance id registered, or 0 when there is none. */
   public int findMaxInstanceId() {
      // max() over an empty table yields null rather than no row, and that null is handled below;
      // the cast requires instanceId to be mapped as an Integer.
      Integer max = (Integer) createQuery("SELECT max(c.instanceId) FROM "
            + "com.vmware.vcloud.common.model.CellModel c").uniqueResult();
      // Example: instance ids 1, 2 and 5 give 5; no cells give 0.
      return max == null ? 0 : max.intValue();
   }

   /** The run with this instance id, or null. */
   public CellModel findCellByInstanceId(int instanceId) {
      return findUniqueByCriteria("instanceId", instanceId);
   }
}
