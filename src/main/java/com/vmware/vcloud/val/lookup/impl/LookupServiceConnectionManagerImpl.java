/*
 * Adapts LookupServiceStub to VcdLookupService: each getLookupService call finds the stub served
 * at the URL and wraps it in a Connection. The Connection keeps the credentials it was given and
 * passes them on every register and unregister call. The read-only form stores null credentials,
 * and whether register or unregister then succeeds is left to LookupServiceStub.
 */
package com.vmware.vcloud.val.lookup.impl;

import com.vmware.vcloud.lookup.VcdLookupService;
import com.vmware.vcloud.lookup.connection.LookupServiceConnectionManager;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import com.vmware.stubs.lookup.LookupServiceStub;

/**
 * Connects to the lookup service. The vSphere Lookup Service is served here by the in-memory
 * stand-in of stubs/ (com.vmware.stubs.lookup.LookupServiceStub), found by URL.
 */
public class LookupServiceConnectionManagerImpl implements LookupServiceConnectionManager {

   /**
    * Built eagerly when the class loads; with the constructor private, getInstance is the only way
    * to reach it.
    */
   private static final LookupServiceConnectionManagerImpl INSTANCE = new LookupServiceConnectionManagerImpl();

   private LookupServiceConnectionManagerImpl() {
   }

   public static LookupServiceConnectionManager getInstance() {
      return INSTANCE;
   }

   @Override
   public VcdLookupService getLookupService(String url, String user, char[] password) {
      LookupServiceStub service = LookupServiceStub.at(url);
      // Authenticating before the Connection is built makes bad credentials fail here, when
      // connecting, rather than on the first register.
      service.authenticate(user, password);
      return new Connection(service, user, password);
   }

   @Override
   public VcdLookupService getLookupService(String url) {
      return new Connection(LookupServiceStub.at(url), null, null);
   }

   private static class Connection implements VcdLookupService {
      private final LookupServiceStub service;
      private final String user;
      /**
       * The caller's array is kept as is, so clearing it after connecting changes the password
       * that later calls send.
       */
      private final char[] password;

      Connection(LookupServiceStub service, String user, char[] password) {
         this.service = service;
         this.user = user;
         this.password = password;
      }

      @Override
      public String registerService(URI type, String version, URI url, X509Certificate cert) {
         return service.register(user, password, type, version, url, cert);
      }

      @Override
      public void unregisterService(String serviceId) {
         service.unregister(user, password, serviceId);
      }

      @Override
      public List<RegisteredService> findServices(URI type) {
         List<RegisteredService> result = new ArrayList<RegisteredService>();
         // Each stub record is copied into a new RegisteredService in a new list, so the caller
         // may change the list without touching the stub.
         for (LookupServiceStub.Service s : service.list(type)) {
            result.add(new RegisteredService(s.getId(), s.getType(), s.getUrl(), s.getCertificate()));
         }
         return result;
      }
   }
}
