/*
 * A serializable bean of three independently set fields; the mode says which of the other two
 * fields is meant to matter.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * Which LDAP an organization uses: none, the system's (optionally under a custom users OU), or its own
 * (the LDAP spec).
 */
public class OrgLdapSetting implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Null until set, which is none of the three modes; nothing here keeps ldapSpec or
    * customUsersOu in step with it, so readers check the mode first.
    */
   private OrgLdapMode ldapMode;
   private LdapSpec ldapSpec;
   private String customUsersOu;

   public OrgLdapMode getLdapMode() {
      return ldapMode;
   }

   public void setLdapMode(OrgLdapMode ldapMode) {
      this.ldapMode = ldapMode;
   }

   public LdapSpec getLdapSpec() {
      return ldapSpec;
   }

   public void setLdapSpec(LdapSpec ldapSpec) {
      this.ldapSpec = ldapSpec;
   }

   public String getCustomUsersOu() {
      return customUsersOu;
   }

   public void setCustomUsersOu(String customUsersOu) {
      this.customUsersOu = customUsersOu;
   }
}
