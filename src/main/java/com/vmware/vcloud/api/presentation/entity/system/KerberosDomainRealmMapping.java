/*
 * Pairs two strings that are null until set and stored as given, so each object maps one domain to
 * one realm name.
 */
package com.vmware.vcloud.api.presentation.entity.system;

/**
 * A DNS domain and the name of the Kerberos realm it maps to.
 */
public class KerberosDomainRealmMapping {

   private String domain;
   private String realm;

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public String getRealm() {
      return realm;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }
}
