/*
 * Builds a new VsphereIntegrationData on each get() call, with no caching. It makes two lookup
 * queries, one for STS entries and one for web-client entries, and turns their results into URL
 * strings and a certificate array.
 */
package com.vmware.vcloud.common.security.sso;

import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.security.sts.StsUtil;
import com.vmware.vcloud.lookup.VcdLookupService;
import com.vmware.vcloud.lookup.VsphereIntegrationData;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the vSphere integration data from the lookup service: the STS (services of type
 * urn:sso:sts) gives the entity id (its URL) and the signing certificates (one per STS
 * service); the web client (type urn:vsphereclient) gives its URL, and the logout URL is that URL
 * followed by /j_spring_security_logout. What is not registered comes back null (no certificates:
 * an empty array).
 */
public class VsphereIntegrationDataBuilder {

   public static final URI STS_SERVICE_TYPE = URI.create("urn:sso:sts");
   public static final URI WEB_CLIENT_SERVICE_TYPE = URI.create("urn:vsphereclient");

   private static final String LOGOUT_PATH = "/j_spring_security_logout";

   private final VcdLookupService lookupService;

   /**
    * The STS mode and configuration are not read: all data comes from the lookup service.
    */
   public VsphereIntegrationDataBuilder(VcdLookupService lookupService, StsUtil stsUtil,
         ConfigurationService configurationService) {
      this.lookupService = lookupService;
   }

   public VsphereIntegrationData get() {
      String stsEntityId = null;
      List<X509Certificate> certificates = new ArrayList<X509Certificate>();
      for (VcdLookupService.RegisteredService sts : lookupService.findServices(STS_SERVICE_TYPE)) {
         // The entity id comes from the first STS entry in the order findServices returns them;
         // later entries only add certificates.
         if (stsEntityId == null) {
            stsEntityId = sts.getUrl().toString();
         }
         // Entries without a certificate are skipped, so the array can hold fewer certificates
         // than there are STS entries, or none at all.
         if (sts.getCertificate() != null) {
            certificates.add(sts.getCertificate());
         }
      }

      String webClientUrl = null;
      String logoutUrl = null;
      List<VcdLookupService.RegisteredService> webClients = lookupService.findServices(WEB_CLIENT_SERVICE_TYPE);
      // Only the first web-client entry is used; when there is none, both URLs stay null.
      if (!webClients.isEmpty()) {
         // The trailing slash is removed so the path is not doubled. Example: ".../client/"
         // becomes ".../client", and the logout URL becomes ".../client/j_spring_security_logout".
         webClientUrl = StringUtils.removeEnd(webClients.get(0).getUrl().toString(), "/");
         logoutUrl = webClientUrl + LOGOUT_PATH;
      }

      // The array is sized to the list, so toArray fills it exactly; the arguments go in the order
      // web-client URL, logout URL, entity id, certificates.
      return new VsphereIntegrationData(webClientUrl, logoutUrl, stsEntityId,
            certificates.toArray(new X509Certificate[certificates.size()]));
   }
}
