/*
 * Ties each constant to a fixed int. getValue returns that int, and fromValue maps it back by
 * scanning values() in declaration order.
 */
package com.vmware.vcloud.api.presentation.entity.system;

/**
 * How binds to an LDAP server authenticate. Stored by value.
 */
public enum LdapAuthenticationMechanism {
   SIMPLE(1),
   KERBEROS(2),
   MD5DIGEST(3),
   NTLM(4);

   private final int value;

   LdapAuthenticationMechanism(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   /**
    * An unknown value throws IllegalArgumentException.
    */
   public static LdapAuthenticationMechanism fromValue(int value) {
      // The values are distinct, so at most one constant matches. fromValue(3) returns MD5DIGEST,
      // and fromValue(0) throws with the message "0".
      for (LdapAuthenticationMechanism m : values()) {
         if (m.value == value) {
            return m;
         }
      }
      throw new IllegalArgumentException(Integer.toString(value));
   }
}
