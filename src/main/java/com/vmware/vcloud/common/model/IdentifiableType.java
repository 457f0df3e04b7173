/*
 * Maps each kind to a fixed int and back: getValue gives the int, and fromValue finds the constant
 * for it.
 */
package com.vmware.vcloud.common.model;

/**
 * The kinds of {@link Identifiable} objects. The values are stored in the database; never
 * renumber them.
 */
public enum IdentifiableType {
   NETWORK(1),
   SERVER_GROUP(2),
   VAPP_TEMPLATE(3),
   VIRTUAL_MACHINE(4),
   SHADOW_VM(5),
   MANAGED_SERVER(6),
   RESOURCE_POOL(7),
   VIRTUAL_CENTER(8),
   LDAP(9),
   DATASTORE(10),
   PROVIDER_VDC(11),
   VDC(12),
   USER(13),
   NETWORK_POOL(14),
   MANAGED_MEDIA(15),
   DISK(16),
   DVSWITCH(17),
   GATEWAY(18),
   LOOKUP_SERVICE(19),
   LIBRARY(20),
   SERVICE_EXTENSION(21),
   SERVICE_OFFERING_INSTANCE(22),
   LIBRARY_ITEM(23);

   /**
    * BusyObjectId keeps this int rather than the constant and turns it back into a type with
    * fromValue.
    */
   private final int value;

   private IdentifiableType(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   /** The type with this value; IllegalArgumentException for an unknown value. */
   public static IdentifiableType fromValue(int value) {
      // Scans all constants in declaration order and returns the first match; values() returns a
      // fresh copy of the array on each call.
      for (IdentifiableType type : values()) {
         if (type.value == value) {
            return type;
         }
      }
      throw new IllegalArgumentException("Unknown identifiable type value " + value);
   }
}
