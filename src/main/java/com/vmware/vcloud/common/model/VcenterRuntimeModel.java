/*
 * Two-field mutable holder read through VirtualCenterModel.getVcenterRuntime; its toString output
 * is embedded in VirtualCenterModel.toString.
 */
package com.vmware.vcloud.common.model;

/**
 * Run-time state of a vCenter server: the instance id of the cell that listens to it (0: none)
 * and the listener state. Stored with the vCenter's row.
 */
public class VcenterRuntimeModel {

   /**
    * Primitive int, so an unset holder reads 0, the same value that means no listening cell.
    */
   private int cellInstanceId;
   /**
    * Null until set; toString then prints it as null.
    */
   private VcListenerState listenerState;

   public int getCellInstanceId() {
      return cellInstanceId;
   }

   public void setCellInstanceId(int cellInstanceId) {
      this.cellInstanceId = cellInstanceId;
   }

   public VcListenerState getListenerState() {
      return listenerState;
   }

   public void setListenerState(VcListenerState listenerState) {
      this.listenerState = listenerState;
   }

   @Override
   public String toString() {
      return "VcRuntime[cellInstanceId=" + cellInstanceId + ", listenerState=" + listenerState + "]";
   }
}
