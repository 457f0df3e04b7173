/*
 * Two int lease lengths with plain accessors, both 0 by default and unchecked.
 */
package com.vmware.vcloud.api.presentation.entity.vapp;

import java.io.Serializable;

/**
 * Lease lengths in seconds: how long a vApp may stay deployed and how long it may be stored.
 */
public class LeaseSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * In seconds, so 30 days is 30 × 86,400 = 2,592,000; an int holds at most 2,147,483,647
    * seconds, about 68 years, and no sign or range check is made.
    */
   private int deploymentLeaseSeconds;
   private int storageLeaseSeconds;

   public int getDeploymentLeaseSeconds() {
      return deploymentLeaseSeconds;
   }

   public void setDeploymentLeaseSeconds(int deploymentLeaseSeconds) {
      this.deploymentLeaseSeconds = deploymentLeaseSeconds;
   }

   public int getStorageLeaseSeconds() {
      return storageLeaseSeconds;
   }

   public void setStorageLeaseSeconds(int storageLeaseSeconds) {
      this.storageLeaseSeconds = storageLeaseSeconds;
   }
}
