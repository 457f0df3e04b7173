/*
 * Ties each constant to a fixed int that getValue returns and fromValue reads back.
 */
package com.vmware.vcloud.api.presentation.entity.system;

/**
 * The kind of directory server an LDAP provider talks to. Stored by value.
 */
public enum LdapConnectorType {
   ACTIVE_DIRECTORY(1),
   OPEN_LDAP(2);

   private final int value;

   LdapConnectorType(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   /**
    * An unknown value throws IllegalArgumentException.
    */
   public static LdapConnectorType fromValue(int value) {
      // A linear scan over values(). fromValue(2) returns OPEN_LDAP, while an unknown number such
      // as 3 throws IllegalArgumentException with that number as its message.
      for (LdapConnectorType t : values()) {
         if (t.value == value) {
            return t;
         }
      }
      throw new IllegalArgumentException(Integer.toString(value));
   }
}
