package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * The general settings of an organization: VM quotas and the boot behaviour of its VMs.
 */
public class OrgGeneralSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   private int delayAfterPowerOnSeconds;
   private int deployedVmQuota;
   private int storedVmQuota;
   private boolean useServerBootSequence;

   public int getDelayAfterPowerOnSeconds() {
      return delayAfterPowerOnSeconds;
   }

   public void setDelayAfterPowerOnSeconds(int delayAfterPowerOnSeconds) {
      this.delayAfterPowerOnSeconds = delayAfterPowerOnSeconds;
   }

   public int getDeployedVmQuota() {
      return deployedVmQuota;
   }

   public void setDeployedVmQuota(int deployedVmQuota) {
      this.deployedVmQuota = deployedVmQuota;
   }

   public int getStoredVmQuota() {
      return storedVmQuota;
   }

   public void setStoredVmQuota(int storedVmQuota) {
      this.storedVmQuota = storedVmQuota;
   }

   public boolean isUseServerBootSequence() {
      return useServerBootSequence;
   }

   public void setUseServerBootSequence(boolean useServerBootSequence) {
      this.useServerBootSequence = useServerBootSequence;
   }
}
