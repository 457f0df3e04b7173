/*
 * Holds one organization's alert email settings, keyed by the org id. The id can be set but is
 * never read back through this class.
 */
package com.vmware.vcloud.common.model;

/**
 * The alert email settings of one organization, keyed by the org id.
 */
public class OrgEmail {

   private BaseObjectId orgId;
   /**
    * Read through getSendEmailToAllAdmins rather than an is-getter; as a primitive it reads false
    * until set.
    */
   private boolean sendEmailToAllAdmins;
   /**
    * alertEmailTo and alertEmailFrom are plain strings; no address format is checked here.
    */
   private String alertEmailTo;
   private String alertEmailFrom;
   private String defaultEmailPrefix;

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public boolean getSendEmailToAllAdmins() {
      return sendEmailToAllAdmins;
   }

   public void setSendEmailToAllAdmins(boolean sendEmailToAllAdmins) {
      this.sendEmailToAllAdmins = sendEmailToAllAdmins;
   }

   public String getAlertEmailTo() {
      return alertEmailTo;
   }

   public void setAlertEmailTo(String alertEmailTo) {
      this.alertEmailTo = alertEmailTo;
   }

   public String getAlertEmailFrom() {
      return alertEmailFrom;
   }

   public void setAlertEmailFrom(String alertEmailFrom) {
      this.alertEmailFrom = alertEmailFrom;
   }

   public String getDefaultEmailPrefix() {
      return defaultEmailPrefix;
   }

   public void setDefaultEmailPrefix(String defaultEmailPrefix) {
      this.defaultEmailPrefix = defaultEmailPrefix;
   }
}
