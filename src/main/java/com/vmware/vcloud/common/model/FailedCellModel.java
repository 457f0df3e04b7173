/*
 * Holds one failed-run row with plain accessors; scheduled can be set but has no getter here and
 * appears only in toString.
 */
package com.vmware.vcloud.common.model;

/**
 * A cell run found dead, waiting for its recovery (locks, jobs) to complete; keyed by the instance
 * id of the failed run. "scheduled" tells whether its recovery job has been scheduled.
 */
public class FailedCellModel {

   /**
    * An int, so an unset value reads 0.
    */
   private int failedInstanceId;
   private BaseObjectId cellId;
   private boolean scheduled;

   public int getFailedInstanceId() {
      return failedInstanceId;
   }

   public void setFailedInstanceId(int failedInstanceId) {
      this.failedInstanceId = failedInstanceId;
   }

   public BaseObjectId getCellId() {
      return cellId;
   }

   public void setCellId(BaseObjectId cellId) {
      this.cellId = cellId;
   }

   public void setScheduled(boolean scheduled) {
      this.scheduled = scheduled;
   }

   @Override
   public String toString() {
      // Prints all three fields, so scheduled is visible in logs.
      return "FailedCell[instanceId=" + failedInstanceId + ", cellId=" + cellId + ", scheduled="
            + scheduled + "]";
   }
}
