/*
 * Both public overloads turn their id into text with String.valueOf and share one private
 * formatter, which asks the CellManager for the current cell id on every call.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Builds the tag that names one operation in the logs of every thread and cell it passes
 * through: the id of the current cell followed by the id of the operation.
 */
public class EndToEndOperationIdHelper {

   private final CellManager cellManager;

   public EndToEndOperationIdHelper(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   public String generateTag(int operationNumber) {
      return generateTag(String.valueOf(operationNumber));
   }

   public String generateTag(BaseObjectId operationId) {
      // A null id becomes the text "null".
      return generateTag(String.valueOf(operationId));
   }

   /**
    * Without a cell manager, or before the cell has an id, the tag is the operation id alone.
    */
   private String generateTag(String operationId) {
      BaseObjectId cellId = cellManager == null ? null : cellManager.getCurrentCellId();
      if (cellId == null) {
         return operationId;
      }
      // For example, generateTag(42) gives "42" with no cell id, and otherwise the cell id's text
      // followed by ":42".
      return cellId + ":" + operationId;
   }
}
