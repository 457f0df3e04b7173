/*
 * Pairs a BaseObjectId with an IdentifiableType as an immutable value, built only through from.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;

/**
 * The id and the kind of an {@link Identifiable}.
 */
public class IdentifiableRef implements Serializable {

   private static final long serialVersionUID = 1L;

   private final BaseObjectId id;
   private final IdentifiableType type;

   private IdentifiableRef(BaseObjectId id, IdentifiableType type) {
      this.id = id;
      this.type = type;
   }

   public static IdentifiableRef from(BaseObjectId id, IdentifiableType type) {
      return new IdentifiableRef(id, type);
   }

   public BaseObjectId getId() {
      return id;
   }

   public IdentifiableType getType() {
      return type;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof IdentifiableRef)) {
         return false;
      }
      IdentifiableRef other = (IdentifiableRef) o;
      // A null id throws NullPointerException here; types compare by identity, which enum
      // constants allow.
      return id.equals(other.id) && type == other.type;
   }

   @Override
   public int hashCode() {
      // Enum hashCode is the identity hash, so this hash can differ between JVM runs, unlike the
      // hash of BusyObjectId, which uses the stored int.
      return id.hashCode() * 31 + type.hashCode();
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
