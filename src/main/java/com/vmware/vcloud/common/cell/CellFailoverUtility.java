/*
 * Static helpers working through new Hibernate cell DAOs in the current conversation: dumpCells()
 * logs the cells table, and copyToFailedCell() adds a failed-cell record for one cell run unless
 * it already has one. Neither begins or commits a transaction itself.
 */
package com.vmware.vcloud.common.cell;

import com.vmware.vcloud.common.model.CellModel;
import com.vmware.vcloud.common.model.FailedCellModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.dao.HibernateCellDaoImpl;
import com.vmware.vcloud.common.persist.dao.HibernateFailedCellDaoImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Steps of the coordinator's dead-cell detection that work on the cells tables. Both run in the
 * caller's conversation.
 */
public class CellFailoverUtility {

   private static final Logger log = LoggerHelper.getLogger(CellFailoverUtility.class);

   private CellFailoverUtility() {
   }

   /** Logs every registered cell run. */
   public static void dumpCells() {
      // Reads every row, active or not.
      for (CellModel cell : new HibernateCellDaoImpl().findAll()) {
         log.info("Cell: {0}", cell);
      }
   }

   /**
    * Records the cell run as failed, recovery not yet scheduled. A run that already has a failed
    * record is left alone, so the caller's transaction stays usable; a record written at the same
    * time by another cell surfaces as ConstraintViolationException (the insert is flushed here).
    */
   public static void copyToFailedCell(CellModel cell) {
      HibernateFailedCellDaoImpl failedCellDao = new HibernateFailedCellDaoImpl();
      // The lookup is by instance id, so a second call for the same run finds the first record and
      // inserts nothing.
      if (failedCellDao.findFailedCellByInstanceId(cell.getInstanceId()) != null) {
         log.debug("Cell {0} is already recorded as failed", cell);
         return;
      }
      FailedCellModel failedCell = new FailedCellModel();
      // The record keeps the failed run's instance id and cell id.
      failedCell.setFailedInstanceId(cell.getInstanceId());
      failedCell.setCellId(cell.getCellId());
      Conversation conversation = ConversationFactory.getConversation();
      failedCellDao.insert(failedCell);
      conversation.flush();
      log.info("Cell {0} recorded as failed", cell);
   }
}
