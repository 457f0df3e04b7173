/*
 * Carries the settable fields of one cells row with plain accessors; its only behavior is
 * toString.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;

/**
 * One run of a cell (a server process of the installation) as registered in the cells table: its
 * id, the uuid of the run, name, primary IP address, instance id (unique, greater than 0), whether
 * it counts as active, the time of its last heartbeat (database time) and how many vCenter
 * listeners it may hold (negative: no cap).
 */
public class CellModel {

   private BaseObjectId cellId;
   private String uuid;
   private String name;
   private String primaryIp;
   /**
    * Stored as an int; nothing here checks the greater-than-0 rule.
    */
   private int instanceId;
   private boolean isActive;
   private Date heartbeat;
   /**
    * Only stored and returned here; this class enforces no cap.
    */
   private int maxVcProxies;

   public BaseObjectId getCellId() {
      return cellId;
   }

   public void setCellId(BaseObjectId cellId) {
      this.cellId = cellId;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getPrimaryIp() {
      return primaryIp;
   }

   public void setPrimaryIp(String primaryIp) {
      this.primaryIp = primaryIp;
   }

   public int getInstanceId() {
      return instanceId;
   }

   public void setInstanceId(int instanceId) {
      this.instanceId = instanceId;
   }

   /**
    * Named getIsActive after the field isActive, so bean tooling sees a property isActive rather
    * than active.
    */
   public boolean getIsActive() {
      return isActive;
   }

   public void setIsActive(boolean isActive) {
      this.isActive = isActive;
   }

   /**
    * Heartbeat has no getter; this class reads it only in toString.
    */
   public void setHeartbeat(Date heartbeat) {
      this.heartbeat = heartbeat;
   }

   public int getMaxVcProxies() {
      return maxVcProxies;
   }

   public void setMaxVcProxies(int maxVcProxies) {
      this.maxVcProxies = maxVcProxies;
   }

   @Override
   public String toString() {
      // Leaves out primaryIp and maxVcProxies; heartbeat prints through Date.toString, in the
      // JVM's default time zone.
      return "Cell[id=" + cellId + ", name=" + name + ", uuid=" + uuid + ", instanceId="
            + instanceId + ", active=" + isActive + ", heartbeat=" + heartbeat + "]";
   }
}
