/*
 * Declares the calls a lookup-service connection offers, and the value type that findServices
 * returns for each match. registerService hands back an id that unregisterService later takes, so
 * a caller must keep that id to undo its registration.
 */
package com.vmware.vcloud.lookup;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A connection to the vSphere Lookup Service: registers this program's services, unregisters them
 * by id and finds the services of a type.
 */
public interface VcdLookupService {

   /**
    * A service registered with the lookup service.
    */
   public static class RegisteredService {
      private final String id;
      private final URI type;
      private final URI url;
      private final X509Certificate certificate;

      /**
       * All four fields are final and set only here, so a RegisteredService never changes after it
       * is built; no argument is checked, and null passes through.
       */
      public RegisteredService(String id, URI type, URI url, X509Certificate certificate) {
         this.id = id;
         this.type = type;
         this.url = url;
         this.certificate = certificate;
      }

      public URI getUrl() {
         return url;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }
   }

   /**
    * Registers a service and returns the id the lookup service gave it. Needs a connection made
    * with credentials.
    */
   String registerService(URI type, String version, URI url, X509Certificate cert);

   /**
    * Unregisters the service of that id; an unknown id fails. Needs a connection made with
    * credentials.
    */
   void unregisterService(String serviceId);

   /**
    * The registered services of that type.
    */
   List<RegisteredService> findServices(URI type);
}
