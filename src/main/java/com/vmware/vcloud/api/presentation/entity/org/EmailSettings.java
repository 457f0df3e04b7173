package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.system.SmtpServerSpec;

import java.io.Serializable;

/**
 * The mail settings of an organization: whether it uses the system's SMTP server and sender
 * settings, its own SMTP server, and where alerts go.
 */
public class EmailSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   private boolean defaultSmtpServer;
   private boolean defaultOrgEmail;
   private SmtpServerSpec smtpServer;
   private boolean alertEmailToAllAdmins;
   private String alertEmailTo;
   private String senderEmailAddress;
   private String defaultEmailSubjectPrefix;

   public boolean getDefaultSmtpServer() {
      return defaultSmtpServer;
   }

   public void setDefaultSmtpServer(boolean defaultSmtpServer) {
      this.defaultSmtpServer = defaultSmtpServer;
   }

   public boolean getDefaultOrgEmail() {
      return defaultOrgEmail;
   }

   public void setDefaultOrgEmail(boolean defaultOrgEmail) {
      this.defaultOrgEmail = defaultOrgEmail;
   }

   public SmtpServerSpec getSmtpServer() {
      return smtpServer;
   }

   public void setSmtpServer(SmtpServerSpec smtpServer) {
      this.smtpServer = smtpServer;
   }

   public boolean isAlertEmailToAllAdmins() {
      return alertEmailToAllAdmins;
   }

   public void setAlertEmailToAllAdmins(boolean alertEmailToAllAdmins) {
      this.alertEmailToAllAdmins = alertEmailToAllAdmins;
   }

   public String getAlertEmailTo() {
      return alertEmailTo;
   }

   public void setAlertEmailTo(String alertEmailTo) {
      this.alertEmailTo = alertEmailTo;
   }

   public String getSenderEmailAddress() {
      return senderEmailAddress;
   }

   public void setSenderEmailAddress(String senderEmailAddress) {
      this.senderEmailAddress = senderEmailAddress;
   }

   public String getDefaultEmailSubjectPrefix() {
      return defaultEmailSubjectPrefix;
   }

   public void setDefaultEmailSubjectPrefix(String defaultEmailSubjectPrefix) {
      this.defaultEmailSubjectPrefix = defaultEmailSubjectPrefix;
   }
}
