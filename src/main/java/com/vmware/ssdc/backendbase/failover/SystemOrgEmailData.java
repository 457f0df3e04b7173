/*
 * Keeps the System Organization's email settings next to the list of its administrators' addresses
 * as a plain mutable bean; SystemOrgDataDao hands one out for use while the database cannot be
 * reached.
 */
package com.vmware.ssdc.backendbase.failover;

import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;

import java.util.List;

/**
 * The System Organization's email settings and the email addresses of its administrators.
 */
public class SystemOrgEmailData {

   private EmailSettings emailSettings;

   private List<String> orgAdminsEmailList;

   public EmailSettings getEmailSettings() {
      return emailSettings;
   }

   public void setEmailSettings(EmailSettings emailSettings) {
      this.emailSettings = emailSettings;
   }

   public List<String> getOrgAdminsEmailList() {
      return orgAdminsEmailList;
   }

   public void setOrgAdminsEmailList(List<String> orgAdminsEmailList) {
      this.orgAdminsEmailList = orgAdminsEmailList;
   }

   @Override
   public String toString() {
      // Leaves the email settings out and prints only the address list; a null list prints as
      // "null".
      return "SystemOrgEmailData[orgAdminsEmailList=" + orgAdminsEmailList + "]";
   }
}
