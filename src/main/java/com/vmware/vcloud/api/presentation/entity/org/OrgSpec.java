/*
 * Describes an organization on top of EntitySpec with a display name, an LDAP user search base, an
 * enabled flag and three optional numeric limits.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * An organization. The operation and console limits are null when not given.
 */
public class OrgSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private String displayName;
   private String ldapUserSearchBase;
   /**
    * Starts false, so a spec is enabled only after setEnabled(true) is called.
    */
   private boolean enabled;
   /**
    * The limits are Integer, so null stays distinct from 0. Unboxing one into an int, as in int n
    * = spec.getOpsPerOrgLimit(), throws NullPointerException while it is null.
    */
   private Integer opsPerOrgLimit;
   private Integer opsPerUserLimit;
   private Integer consolesPerVmLimit;

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getLdapUserSearchBase() {
      return ldapUserSearchBase;
   }

   public void setLdapUserSearchBase(String ldapUserSearchBase) {
      this.ldapUserSearchBase = ldapUserSearchBase;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public Integer getOpsPerOrgLimit() {
      return opsPerOrgLimit;
   }

   public void setOpsPerOrgLimit(Integer opsPerOrgLimit) {
      this.opsPerOrgLimit = opsPerOrgLimit;
   }

   public Integer getOpsPerUserLimit() {
      return opsPerUserLimit;
   }

   public void setOpsPerUserLimit(Integer opsPerUserLimit) {
      this.opsPerUserLimit = opsPerUserLimit;
   }

   public Integer getConsolesPerVmLimit() {
      return consolesPerVmLimit;
   }

   public void setConsolesPerVmLimit(Integer consolesPerVmLimit) {
      this.consolesPerVmLimit = consolesPerVmLimit;
   }
}
