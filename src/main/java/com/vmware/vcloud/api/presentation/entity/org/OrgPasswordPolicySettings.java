/*
 * Holds an organization's account-lockout policy as a plain serializable bean. Each of its three
 * fields is set and read only through its own setter and getter, with no checks, so the two counts
 * accept any int, including zero or negatives.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * Whether repeated failed logins lock an organization's accounts, after how many, and for how long.
 */
public class OrgPasswordPolicySettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Starts false, like any boolean field, and the two counts start at 0 until they are set.
    */
   private boolean accountLockoutEnabled;
   private int invalidLoginsBeforeLockout;
   private int accountLockoutIntervalMinutes;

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
}
