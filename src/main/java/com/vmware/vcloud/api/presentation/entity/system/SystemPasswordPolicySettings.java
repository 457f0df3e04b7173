/*
 * A serializable bean of two flags and two counts with plain accessors and no validation.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The system-wide account lockout policy, also the default of every organization's, and whether
 * system administrator accounts can be locked out.
 */
public class SystemPasswordPolicySettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * A fresh instance has lockout off, admin lockout off and both numbers at 0, since primitive
    * fields take those defaults.
    */
   private boolean accountLockoutEnabled;
   /**
    * Any int is accepted, zero and negative included; no range is enforced in this class.
    */
   private int invalidLoginsBeforeLockout;
   /**
    * A count of minutes, not seconds or milliseconds: 15 means a quarter hour and 60 means one
    * hour.
    */
   private int accountLockoutIntervalMinutes;
   private boolean adminAccountCanLockout;

   public boolean isAccountLockoutEnabled() {
      return accountLockoutEnabled;
   }

   public void setAccountLockoutEnabled(boolean accountLockoutEnabled) {
      this.accountLockoutEnabled = accountLockoutEnabled;
   }

   public int getInvalidLoginsBeforeLockout() {
      return invalidLoginsBeforeLockout;
   }

   public void setInvalidLoginsBeforeLockout(int invalidLoginsBeforeLockout) {
      this.invalidLoginsBeforeLockout = invalidLoginsBeforeLockout;
   }

   public int getAccountLockoutIntervalMinutes() {
      return accountLockoutIntervalMinutes;
   }

   public void setAccountLockoutIntervalMinutes(int accountLockoutIntervalMinutes) {
      this.accountLockoutIntervalMinutes = accountLockoutIntervalMinutes;
   }

   public boolean isAdminAccountCanLockout() {
      return adminAccountCanLockout;
   }

   public void setAdminAccountCanLockout(boolean adminAccountCanLockout) {
      this.adminAccountCanLockout = adminAccountCanLockout;
   }
}
