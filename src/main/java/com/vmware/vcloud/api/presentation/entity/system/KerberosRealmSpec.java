/*
 * A serializable pair of strings naming a realm and its KDC. Both start null and are stored as
 * given, and nothing checks that they belong together.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * A Kerberos realm and its KDC.
 */
public class KerberosRealmSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   private String realm;
   private String kdc;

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
