/*
 * A mutable holder with public fields and no checks, so any field stays null until whoever fills
 * it sets it.
 */
package com.vmware.ssdc.backendbase.interfaces;

/**
 * The attributes of one LDAP user, as plain fields.
 */
public class LdapUserInfo {
   public String DistinguishedName;
   public String DisplayName;
   public String Email;
   public String GivenName;
   public String ObjectIdentifier;
   public String Phone;
   public String Surname;
   public String Username;
}
