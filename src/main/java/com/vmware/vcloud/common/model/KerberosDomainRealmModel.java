/*
 * Pairs a domain string with the realm it maps to, held as a whole KerberosRealmConfigModel rather
 * than a bare id, so getRealm gives the caller both the realm name and its KDC in one step.
 */
package com.vmware.vcloud.common.model;

/**
 * A stored mapping of a DNS domain to a Kerberos realm. The domain is unique; the realm row it
 * points to must exist, and deleting that realm deletes the mapping.
 */
public class KerberosDomainRealmModel {

   private BaseObjectId id;
   private String domain;
   private KerberosRealmConfigModel realm;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public KerberosRealmConfigModel getRealm() {
      return realm;
   }

   public void setRealm(KerberosRealmConfigModel realm) {
      this.realm = realm;
   }
}
