/*
 * Bundles four integration values into one holder that is filled by a single constructor call and
 * then only read; nothing is checked, so null values pass through.
 */
package com.vmware.vcloud.lookup;

import java.security.cert.X509Certificate;

/**
 * What the program needs to know about the vSphere side: the web client's URL and logout URL,
 * and the STS entity id and signing certificates.
 */
public class VsphereIntegrationData {
   private final String vsphereWebClientUrl;
   private final String vsphereClientLogoutUrl;
   private final String stsEntityId;
   private final X509Certificate[] certificates;

   public VsphereIntegrationData(String vsphereWebClientUrl, String vsphereClientLogoutUrl, String stsEntityId,
         X509Certificate[] certificates) {
      this.vsphereWebClientUrl = vsphereWebClientUrl;
      this.vsphereClientLogoutUrl = vsphereClientLogoutUrl;
      this.stsEntityId = stsEntityId;
      // The array is stored as given and getCertificates returns that same array, so changing its
      // elements changes what every holder of it sees.
      this.certificates = certificates;
   }

   public String getVsphereWebClientUrl() {
      return vsphereWebClientUrl;
   }

   public String getVsphereClientLogoutUrl() {
      return vsphereClientLogoutUrl;
   }

   public String getStsEntityId() {
      return stsEntityId;
   }

   public X509Certificate[] getCertificates() {
      return certificates;
   }
}
