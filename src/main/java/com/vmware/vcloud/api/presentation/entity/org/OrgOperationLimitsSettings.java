package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * How many operations a user and the whole organization may run at once, and how many consoles a VM
 * may have open. 0 means no limit.
 */
public class OrgOperationLimitsSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   private int opsPerUserLimit;
   private int opsPerOrgLimit;
   private int consolesPerVmLimit;

   public int getOpsPerUserLimit() {
      return opsPerUserLimit;
   }

   public void setOpsPerUserLimit(int opsPerUserLimit) {
      this.opsPerUserLimit = opsPerUserLimit;
   }

   public int getOpsPerOrgLimit() {
      return opsPerOrgLimit;
   }

   public void setOpsPerOrgLimit(int opsPerOrgLimit) {
      this.opsPerOrgLimit = opsPerOrgLimit;
   }

   public int getConsolesPerVmLimit() {
      return consolesPerVmLimit;
   }

   public void setConsolesPerVmLimit(int consolesPerVmLimit) {
      this.consolesPerVmLimit = consolesPerVmLimit;
   }
}
