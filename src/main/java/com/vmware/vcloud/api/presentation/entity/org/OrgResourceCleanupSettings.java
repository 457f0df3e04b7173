/*
 * Holds two deletion flags and two maximum-lease objects as a plain serializable bean. Nothing
 * here checks or links the four values, so any mix of them can be set.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.vapp.LeaseSettings;

import java.io.Serializable;

/**
 * What happens to an organization's vApps and templates when their leases run out, and the longest
 * leases allowed.
 */
public class OrgResourceCleanupSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Both flags start false, so a new object asks for no deletion until a setter sets a flag.
    */
   private boolean vappFlagDeletion;
   private boolean vappTemplateFlagDeletion;
   /**
    * Null until set. The getters return the stored LeaseSettings instance itself, so changing what
    * a getter returns also changes this object.
    */
   private LeaseSettings maxVAppLeaseSettings;
   private LeaseSettings maxVAppTemplateLeaseSettings;

   public boolean isVappFlagDeletion() {
      return vappFlagDeletion;
   }

   public void setVappFlagDeletion(boolean vappFlagDeletion) {
      this.vappFlagDeletion = vappFlagDeletion;
   }

   public boolean isVappTemplateFlagDeletion() {
      return vappTemplateFlagDeletion;
   }

   public void setVappTemplateFlagDeletion(boolean vappTemplateFlagDeletion) {
      this.vappTemplateFlagDeletion = vappTemplateFlagDeletion;
   }

   public LeaseSettings getMaxVAppLeaseSettings() {
      return maxVAppLeaseSettings;
   }

   public void setMaxVAppLeaseSettings(LeaseSettings maxVAppLeaseSettings) {
      this.maxVAppLeaseSettings = maxVAppLeaseSettings;
   }

   public LeaseSettings getMaxVAppTemplateLeaseSettings() {
      return maxVAppTemplateLeaseSettings;
   }

   public void setMaxVAppTemplateLeaseSettings(LeaseSettings maxVAppTemplateLeaseSettings) {
      this.maxVAppTemplateLeaseSettings = maxVAppTemplateLeaseSettings;
   }
}
