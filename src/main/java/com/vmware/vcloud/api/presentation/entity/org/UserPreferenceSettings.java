/*
 * A bean of one user id and four ints. All ints start at 0 and accept any value, because the
 * setters store what they get without range checks.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * The preferences of one org member (by its id): the start page, the number of items per page and
 * how many seconds before a lease runs out to alert.
 */
public class UserPreferenceSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * A string id rather than an EntityRef, unlike the references other specs hold. Null until set.
    */
   private String orgUserId;
   private int startPage;
   private int numberOfItems;
   /**
    * Deployment and storage alert times are kept apart, so each kind of lease can warn at its own
    * point. Both are 0 when never set.
    */
   private int deploymentLeaseAlertTime;
   private int storageLeaseAlertTime;

   public String getOrgUserId() {
      return orgUserId;
   }

   public void setOrgUserId(String orgUserId) {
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
