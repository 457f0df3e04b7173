/*
 * Stores an IdentifiableRef as its id and its type's stored int value, and rebuilds the type
 * through IdentifiableType.fromValue when asked.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;

/**
 * Key of a busy mark: the id and the kind of the busy object. Two marks for the same object
 * collide on the BUSY_OBJECT_PK primary key.
 */
public class BusyObjectId implements Serializable {

   private static final long serialVersionUID = 1L;

   private BaseObjectId objectId;
   private int typeValue;

   /**
    * Leaves objectId null; equals and hashCode throw NullPointerException until it is filled.
    */
   BusyObjectId() {
   }

   public BusyObjectId(IdentifiableRef ref) {
      this.objectId = ref.getId();
      this.typeValue = ref.getType().getValue();
   }

   /** The id of the busy object. */
   public String getId() {
      return objectId.getId();
   }

   public IdentifiableType getType() {
      // Throws IllegalArgumentException for a value that no IdentifiableType has.
      return IdentifiableType.fromValue(typeValue);
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof BusyObjectId)) {
         return false;
      }
      BusyObjectId other = (BusyObjectId) o;
      return typeValue == other.typeValue && objectId.equals(other.objectId);
   }

   @Override
   public int hashCode() {
      // Uses the stored int rather than the enum constant, so the hash is the same in every
      // process.
      return objectId.hashCode() * 31 + typeValue;
   }

   @Override
   public String toString() {
      return getType() + ":" + objectId;
   }
}
