/*
 * Gathers one organization's settings groups into a single serializable bean. orgRef names the
 * organization, and each other object field carries one group that can be set on its own. Nothing
 * is copied or checked: getters return the same instances the setters stored, so two OrgSettings
 * objects can end up sharing a part.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.OrgLdapSetting;

import java.io.Serializable;

/**
 * All the settings of one organization. A part left null is not changed by an update.
 */
public class OrgSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Identifies which organization the other parts belong to. It is a plain field like the rest
    * and may itself be null.
    */
   private EntityRef orgRef;
   /**
    * All object fields start null, so a new OrgSettings carries no part until a setter fills it.
    */
   private OrgGeneralSettings generalDefSettings;
   private OrgOperationLimitsSettings operationLimitsSettings;
   private OrgGuestPersonalizationSettings guestPersonalizationSettings;
   private OrgResourceCleanupSettings resourceCleanupSettings;
   private OrgLdapSetting ldapSettings;
   /**
    * emailSettings and passwordPolicySettings, like the other parts, are replaced whole by their
    * setters. No merging with the old value happens here.
    */
   private EmailSettings emailSettings;
   private OrgPasswordPolicySettings passwordPolicySettings;
   /**
    * The three permissions are primitives, so they always hold true or false and never null. The
    * null-means-unchanged rule therefore can't cover them: an object built only to change other
    * parts still carries false here for all three.
    */
   private boolean publishCatalogAllowed;
   private boolean publishLibraryExternalAllowed;
   private boolean allowLibrarySubscriptions;

   public EntityRef getOrgRef() {
      return orgRef;
   }

   public void setOrgRef(EntityRef orgRef) {
      this.orgRef = orgRef;
   }

   public OrgGeneralSettings getGeneralDefSettings() {
      return generalDefSettings;
   }

   public void setGeneralDefSettings(OrgGeneralSettings generalDefSettings) {
      this.generalDefSettings = generalDefSettings;
   }

   public OrgOperationLimitsSettings getOperationLimitsSettings() {
      return operationLimitsSettings;
   }

   public void setOperationLimitsSettings(OrgOperationLimitsSettings operationLimitsSettings) {
      this.operationLimitsSettings = operationLimitsSettings;
   }

   public OrgGuestPersonalizationSettings getGuestPersonalizationSettings() {
      return guestPersonalizationSettings;
   }

   public void setGuestPersonalizationSettings(OrgGuestPersonalizationSettings guestPersonalizationSettings) {
      this.guestPersonalizationSettings = guestPersonalizationSettings;
   }

   public OrgResourceCleanupSettings getResourceCleanupSettings() {
      return resourceCleanupSettings;
   }

   public void setResourceCleanupSettings(OrgResourceCleanupSettings resourceCleanupSettings) {
      this.resourceCleanupSettings = resourceCleanupSettings;
   }

   public OrgLdapSetting getLdapSettings() {
      return ldapSettings;
   }

   public void setLdapSettings(OrgLdapSetting ldapSettings) {
      this.ldapSettings = ldapSettings;
   }

   public EmailSettings getEmailSettings() {
      return emailSettings;
   }

   public void setEmailSettings(EmailSettings emailSettings) {
      this.emailSettings = emailSettings;
   }

   public OrgPasswordPolicySettings getPasswordPolicySettings() {
      return passwordPolicySettings;
   }

   public void setPasswordPolicySettings(OrgPasswordPolicySettings passwordPolicySettings) {
      this.passwordPolicySettings = passwordPolicySettings;
   }

   public boolean isPublishCatalogAllowed() {
      return publishCatalogAllowed;
   }

   public void setPublishCatalogAllowed(boolean publishCatalogAllowed) {
      this.publishCatalogAllowed = publishCatalogAllowed;
   }

   public boolean isPublishLibraryExternalAllowed() {
      return publishLibraryExternalAllowed;
   }

   public void setPublishLibraryExternalAllowed(boolean publishLibraryExternalAllowed) {
      this.publishLibraryExternalAllowed = publishLibraryExternalAllowed;
   }

   public boolean isAllowLibrarySubscriptions() {
      return allowLibrarySubscriptions;
   }

   public void setAllowLibrarySubscriptions(boolean allowLibrarySubscriptions) {
      this.allowLibrarySubscriptions = allowLibrarySubscriptions;
   }
}
