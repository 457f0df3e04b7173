/*
 * Mutable holder for one org user's preferences, identified by the org user id rather than an id
 * of its own; every preference is a plain int that reads 0 until its setter is called.
 */
package com.vmware.vcloud.common.model;

/**
 * The preferences of an organization user (table org_user_preference), keyed by the org member
 * id.
 */
public class OrganizationUserPreference {

   private BaseObjectId orgUserId;
   private int startPage;
   private int numberOfItems;
   /**
    * Both lease alert times are raw ints with no unit or range check here, so zero or negative
    * values pass through unchanged.
    */
   private int deploymentLeaseAlertTime;
   private int storageLeaseAlertTime;

   public BaseObjectId getOrgUserId() {
      return orgUserId;
   }

   public void setOrgUserId(BaseObjectId orgUserId) {
      this.orgUserId = orgUserId;
   }

   public int getStartPage() {
      return startPage;
   }

   public void setStartPage(int startPage) {
      this.startPage = startPage;
   }

   public int getNumberOfItems() {
      return numberOfItems;
   }

   public void setNumberOfItems(int numberOfItems) {
      this.numberOfItems = numberOfItems;
   }

   public int getDeploymentLeaseAlertTime() {
      return deploymentLeaseAlertTime;
   }

   public void setDeploymentLeaseAlertTime(int deploymentLeaseAlertTime) {
      this.deploymentLeaseAlertTime = deploymentLeaseAlertTime;
   }

   public int getStorageLeaseAlertTime() {
      return storageLeaseAlertTime;
   }

   public void setStorageLeaseAlertTime(int storageLeaseAlertTime) {
      this.storageLeaseAlertTime = storageLeaseAlertTime;
   }
}
