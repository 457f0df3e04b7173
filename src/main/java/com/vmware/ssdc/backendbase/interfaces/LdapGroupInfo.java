/*
 * A mutable holder with public fields; nothing here fills or checks the values.
 */
package com.vmware.ssdc.backendbase.interfaces;

/**
 * The attributes of one LDAP group, as plain fields.
 */
public class LdapGroupInfo {
   public String DistinguishedName;
   public String Name;
   public String ObjectIdentifier;
}
