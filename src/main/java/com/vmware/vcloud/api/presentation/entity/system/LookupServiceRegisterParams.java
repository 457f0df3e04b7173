/*
 * Carries the inputs of a Lookup Service registration as five independently set fields with plain
 * accessors. No field is checked or defaulted here, so a missing value shows up only where the
 * parameters are used.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * What registering with a vSphere Lookup Service takes: its address, an SSO administrator account,
 * and this server's public address and SSL certificate (DER or PEM bytes).
 */
public class LookupServiceRegisterParams implements Serializable {

   private static final long serialVersionUID = 1L;

   private String lookupServiceUrl;
   private String ssoAdminUsername;
   /**
    * A plain non-transient String, so it is written out with the rest of the object whenever the
    * object is serialized.
    */
   private String ssoAdminPassword;
   private String vcloudUrl;
   /**
    * The setter keeps the caller's array and the getter hands out that same array without copying
    * it, so changing its bytes changes the stored certificate.
    */
   private byte[] vcloudUrlSslCertificate;

   public String getLookupServiceUrl() {
      return lookupServiceUrl;
   }

   public void setLookupServiceUrl(String lookupServiceUrl) {
      this.lookupServiceUrl = lookupServiceUrl;
   }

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

   public String getVcloudUrl() {
      return vcloudUrl;
   }

   public void setVcloudUrl(String vcloudUrl) {
      this.vcloudUrl = vcloudUrl;
   }

   public byte[] getVcloudUrlSslCertificate() {
      return vcloudUrlSslCertificate;
   }

   public void setVcloudUrlSslCertificate(byte[] vcloudUrlSslCertificate) {
      this.vcloudUrlSslCertificate = vcloudUrlSslCertificate;
   }
}
