/*
 * Adds one cell lookup to the generic DAO contract for CellModel, keyed by BaseObjectId.
 */
package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.CellModel;

import java.util.List;

/**
 * The registered cell runs (table cells).
 */
public interface CellDao extends BaseDao<CellModel, BaseObjectId> {

   /**
    * The Hibernate implementation returns these sorted by ascending instanceId.
    */
   List<CellModel> findCellsByActiveState(boolean isActive);
}
