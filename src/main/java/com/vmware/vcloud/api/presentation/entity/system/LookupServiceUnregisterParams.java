/*
 * A two-field serializable bean with plain accessors; both fields start null and are stored
 * exactly as given.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The SSO administrator account used to unregister from the vSphere Lookup Service.
 */
public class LookupServiceUnregisterParams implements Serializable {

   private static final long serialVersionUID = 1L;

   private String ssoAdminUsername;
   /**
    * Non-transient, so serializing the object writes the password along with the user name.
    */
   private String ssoAdminPassword;

   public String getSsoAdminUsername() {
      return ssoAdminUsername;
   }

   public void setSsoAdminUsername(String ssoAdminUsername) {
      this.ssoAdminUsername = ssoAdminUsername;
   }

   public String getSsoAdminPassword() {
      return ssoAdminPassword;
   }

   public void setSsoAdminPassword(String ssoAdminPassword) {
      this.ssoAdminPassword = ssoAdminPassword;
   }
}
