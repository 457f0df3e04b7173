/*
 * A serializable bean of one flag and four strings, each stored and returned as given, with no
 * checks or derived values.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The vSphere single sign-on settings: whether it is on, the SAML service id, the vSphere Web Client
 * addresses and this server's public address.
 */
public class VsphereSsoData implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Primitive, so false by default; the strings are kept whether or not it is true.
    */
   private boolean ssoEnabled;
   /**
    * Stored as given; an empty string is kept and not turned into null.
    */
   private String samlServiceId;
   private String vsphereWebClientUrl;
   /**
    * Set on its own; nothing derives it from vsphereWebClientUrl, so both must be filled when both
    * are needed.
    */
   private String vsphereWebClientLogoutUrl;
   private String vcloudEndpointUrl;

   public boolean isSsoEnabled() {
      return ssoEnabled;
   }

   public void setSsoEnabled(boolean ssoEnabled) {
      this.ssoEnabled = ssoEnabled;
   }

   public String getSamlServiceId() {
      return samlServiceId;
   }

   public void setSamlServiceId(String samlServiceId) {
      this.samlServiceId = samlServiceId;
   }

   public String getVsphereWebClientUrl() {
      return vsphereWebClientUrl;
   }

   public void setVsphereWebClientUrl(String vsphereWebClientUrl) {
      this.vsphereWebClientUrl = vsphereWebClientUrl;
   }

   public String getVsphereWebClientLogoutUrl() {
      return vsphereWebClientLogoutUrl;
   }

   public void setVsphereWebClientLogoutUrl(String vsphereWebClientLogoutUrl) {
      this.vsphereWebClientLogoutUrl = vsphereWebClientLogoutUrl;
   }

   public String getVcloudEndpointUrl() {
      return vcloudEndpointUrl;
   }

   public void setVcloudEndpointUrl(String vcloudEndpointUrl) {
      this.vcloudEndpointUrl = vcloudEndpointUrl;
   }
}
