/*
 * Holds a realm name and a KDC string beside the id; KerberosDomainRealmModel refers to instances
 * of this class, so a domain mapping reaches its KDC through the realm.
 */
package com.vmware.vcloud.common.model;

/**
 * A stored Kerberos realm and the KDC that serves it. The realm name is unique.
 */
public class KerberosRealmConfigModel {

   private BaseObjectId id;
   private String realm;
   private String kdc;

   public BaseObjectId getId() {
      return id;
   }

   public void setId(BaseObjectId id) {
      this.id = id;
   }

   public String getRealm() {
      return realm;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }

   public String getKdc() {
      return kdc;
   }

   public void setKdc(String kdc) {
      this.kdc = kdc;
   }
}
