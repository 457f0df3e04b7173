/*
 * STAND-IN: a small working replacement for the vSphere Lookup Service, which cannot be had here. One
 * instance per URL lives in memory in this JVM: start(url, adminUser, adminPassword) brings one up
 * (e.g. from the Spring context or a test), at(url) finds it, stop(url) takes it down. Services
 * are registered (each gets a new id), listed by type and unregistered by id; registering and
 * unregistering need the admin credentials, listing does not. Nothing is kept across restarts.
 * The program reaches it only through com.vmware.vcloud.val.lookup.impl.LookupServiceConnectionManagerImpl.
 */
package com.vmware.stubs.lookup;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LookupServiceStub {

   /** One registered service. */
   public static class Service {
      private final String id;
      private final URI type;
      private final String version;
      private final URI url;
      private final X509Certificate certificate;

      Service(String id, URI type, String version, URI url, X509Certificate certificate) {
         this.id = id;
         this.type = type;
         this.version = version;
         this.url = url;
         this.certificate = certificate;
      }

      public String getId() {
         return id;
      }

      public URI getType() {
         return type;
      }

      public URI getUrl() {
         return url;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }
   }

   private static final Map<String, LookupServiceStub> INSTANCES = new ConcurrentHashMap<String, LookupServiceStub>();

   private final String url;
   private final String adminUser;
   private final char[] adminPassword;
   private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

   private LookupServiceStub(String url, String adminUser, char[] adminPassword) {
      this.url = url;
      this.adminUser = adminUser;
      this.adminPassword = adminPassword;
   }

   /**
    * Brings up an empty lookup service at that URL (replacing one already there).
    */
   public static LookupServiceStub start(String url, String adminUser, String adminPassword) {
      LookupServiceStub stub = new LookupServiceStub(key(url), adminUser, adminPassword.toCharArray());
      INSTANCES.put(stub.url, stub);
      return stub;
   }

   public static void stop(String url) {
      INSTANCES.remove(key(url));
   }

   /**
    * The lookup service at that URL; IllegalStateException when none is up there (as a
    * connection failure would be).
    */
   public static LookupServiceStub at(String url) {
      LookupServiceStub stub = (url == null) ? null : INSTANCES.get(key(url));
      if (stub == null) {
         throw new IllegalStateException("No lookup service at " + url);
      }
      return stub;
   }

   private static String key(String url) {
      String key = url.trim();
      while (key.endsWith("/")) {
         key = key.substring(0, key.length() - 1);
      }
      return key;
   }

   /**
    * SecurityException unless the credentials are the admin's.
    */
   public void authenticate(String user, char[] password) {
      if (user == null || password == null || !adminUser.equals(user) || !Arrays.equals(adminPassword, password)) {
         throw new SecurityException("Lookup service at " + url + " refused the credentials of " + user);
      }
   }

   public String register(String user, char[] password, URI type, String version, URI serviceUrl, X509Certificate certificate) {
      authenticate(user, password);
      if (type == null || serviceUrl == null) {
         throw new IllegalArgumentException("A service needs a type and a URL.");
      }
      String id = UUID.randomUUID().toString();
      services.put(id, new Service(id, type, version, serviceUrl, certificate));
      return id;
   }

   public void unregister(String user, char[] password, String serviceId) {
      authenticate(user, password);
      if (serviceId == null || services.remove(serviceId) == null) {
         throw new IllegalArgumentException("No service with id " + serviceId);
      }
   }

   /**
    * The services of that type; all of them when type is null.
    */
   public List<Service> list(URI type) {
      List<Service> result = new ArrayList<Service>();
      for (Service service : services.values()) {
         if (type == null || type.equals(service.getType())) {
            result.add(service);
         }
      }
      return result;
   }
}
