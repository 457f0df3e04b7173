/*
 * Holds an organization's domain-join settings for guest personalization as a plain serializable
 * bean. Each field is read and written only through its own getter and setter, and nothing checks
 * values or sets defaults beyond Java's own: strings start null and the flag starts false.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import java.io.Serializable;

/**
 * How the guest OS of an organization's VMs joins a Windows domain.
 */
public class OrgGuestPersonalizationSettings implements Serializable {

   /**
    * Kept at 1 so serialized instances still match this class after compatible field changes.
    */
   private static final long serialVersionUID = 1L;

   private String domainName;
   private String domainUsername;
   private String domainPassword;
   private String machineObjectOU;
   private boolean allowDomainSettingsForUsers;

   public String getDomainName() {
      return domainName;
   }

   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   public String getDomainUsername() {
      return domainUsername;
   }

   public void setDomainUsername(String domainUsername) {
      this.domainUsername = domainUsername;
   }

   public String getDomainPassword() {
      return domainPassword;
   }

   /**
    * No validation: a null or empty password is stored exactly as given.
    */
   public void setDomainPassword(String domainPassword) {
      this.domainPassword = domainPassword;
   }

   public String getMachineObjectOU() {
      return machineObjectOU;
   }

   public void setMachineObjectOU(String machineObjectOU) {
      this.machineObjectOU = machineObjectOU;
   }

   public boolean isAllowDomainSettingsForUsers() {
      return allowDomainSettingsForUsers;
   }

   public void setAllowDomainSettingsForUsers(boolean allowDomainSettingsForUsers) {
      this.allowDomainSettingsForUsers = allowDomainSettingsForUsers;
   }
}
