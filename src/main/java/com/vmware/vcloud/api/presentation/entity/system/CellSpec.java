/*
 * A serializable bean of a cell's identifying strings, three numbers and an active flag. Each
 * value is stored as given, with no checks.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * A cell (one server of the installation): its id, name, UUID, primary IP address, instance number,
 * whether it is active, and how many vCenter proxies it may hold (negative: no cap).
 */
public class CellSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * cellId, cellName, cellUuid and primaryIP are separate strings that all start null, and
    * nothing keeps them consistent with each other.
    */
   private String cellId;
   private String cellName;
   private String cellUuid;
   private String primaryIP;
   /**
    * An int separate from the string cellId. It starts at 0, like maxVcProxies.
    */
   private int cellInstanceId;
   /**
    * Starts false, so a spec reads as inactive until setActive(true) is called.
    */
   private boolean active;
   /**
    * Any int is accepted, including 0 and negatives.
    */
   private int maxVcProxies;

   public String getCellId() {
      return cellId;
   }

   public void setCellId(String cellId) {
      this.cellId = cellId;
   }

   public String getCellName() {
      return cellName;
   }

   public void setCellName(String cellName) {
      this.cellName = cellName;
   }

   public String getCellUuid() {
      return cellUuid;
   }

   public void setCellUuid(String cellUuid) {
      this.cellUuid = cellUuid;
   }

   public String getPrimaryIP() {
      return primaryIP;
   }

   public void setPrimaryIP(String primaryIP) {
      this.primaryIP = primaryIP;
   }

   public int getCellInstanceId() {
      return cellInstanceId;
   }

   public void setCellInstanceId(int cellInstanceId) {
      this.cellInstanceId = cellInstanceId;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public int getMaxVcProxies() {
      return maxVcProxies;
   }

   public void setMaxVcProxies(int maxVcProxies) {
      this.maxVcProxies = maxVcProxies;
   }
}
