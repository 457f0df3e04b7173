/*
 * Shared base for single-column Hibernate user types whose values never change in place.
 * Subclasses add only sqlTypes, returnedClass and the nullSafeGet/nullSafeSet column mapping.
 */
package com.vmware.vcloud.common.persist.impl;

import java.io.Serializable;

import org.hibernate.usertype.UserType;

/**
 * The part of a {@link UserType} that is the same for every immutable value: values are compared
 * with equals and shared rather than copied.
 */
public abstract class ImmutableUserType implements UserType {

   @Override
   public boolean equals(Object x, Object y) {
      return x == null ? y == null : x.equals(y);
   }

   @Override
   public int hashCode(Object x) {
      return x.hashCode();
   }

   @Override
   public Object deepCopy(Object value) {
      // Returning the same instance is correct only because the value cannot change in place; a
      // mutable value needs real copies, as EntityRefType makes.
      return value;
   }

   @Override
   public boolean isMutable() {
      return false;
   }

   @Override
   public Serializable disassemble(Object value) {
      // The cast requires the mapped class to be Serializable whenever Hibernate caches the value.
      return (Serializable) value;
   }

   @Override
   public Object assemble(Serializable cached, Object owner) {
      return cached;
   }

   @Override
   public Object replace(Object original, Object target, Object owner) {
      return original;
   }
}
