/*
 * Hibernate composite user type that persists an EntityRef as three string columns in the fixed
 * order id, type and name. That order must match across the property arrays, the switch indices,
 * and the column offsets in nullSafeGet and nullSafeSet. Because EntityRef is mutable, the type
 * copies it at every hand-off (deepCopy, disassemble, assemble, replace). It also compares all
 * three fields, so Hibernate detects an in-place edit as a change and writes it.
 */
package com.vmware.vcloud.common.persist.impl;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * Maps an {@link EntityRef} to three varchar columns: id, type and name. Its parts are the
 * properties "id", "type" and "name" in queries.
 */
public class EntityRefType implements CompositeUserType {

   /**
    * Example: "name" is index 2, so it is served by the default branch of the switches below and
    * by column names[2] and parameter index + 2.
    */
   private static final String[] PROPERTY_NAMES = { "id", "type", "name" };

   private static final Type[] PROPERTY_TYPES = { Hibernate.STRING, Hibernate.STRING, Hibernate.STRING };

   @Override
   public String[] getPropertyNames() {
      return PROPERTY_NAMES;
   }

   @Override
   public Type[] getPropertyTypes() {
      return PROPERTY_TYPES;
   }

   @Override
   public Object getPropertyValue(Object component, int property) {
      EntityRef ref = (EntityRef) component;
      switch (property) {
      // Any index other than 0 or 1 falls through to default and returns the name.
      case 0:
         return ref.getId();
      case 1:
         return ref.getType();
      default:
         return ref.getName();
      }
   }

   @Override
   public void setPropertyValue(Object component, int property, Object value) {
      EntityRef ref = (EntityRef) component;
      switch (property) {
      case 0:
         ref.setId((String) value);
         break;
      case 1:
         ref.setType((String) value);
         break;
      default:
         // As in getPropertyValue, every index past 1 sets the name.
         ref.setName((String) value);
      }
   }

   @Override
   public Class<?> returnedClass() {
      return EntityRef.class;
   }

   /** All three parts count here, so a changed name is written too. */
   @Override
   public boolean equals(Object x, Object y) {
      if (x == y) {
         return true;
      }
      // A null and a non-null reference differ, so changing a reference to or from null counts as
      // a change.
      if (x == null || y == null) {
         return false;
      }
      EntityRef a = (EntityRef) x;
      EntityRef b = (EntityRef) y;
      return same(a.getId(), b.getId()) && same(a.getType(), b.getType())
            && same(a.getName(), b.getName());
   }

   private static boolean same(String a, String b) {
      // Null-tolerant comparison: two nulls are equal, and a null never equals a value.
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode(Object x) {
      // Uses EntityRef's own hashCode; x must not be null here.
      return x.hashCode();
   }

   @Override
   public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
         throws SQLException {
      String id = rs.getString(names[0]);
      String type = rs.getString(names[1]);
      String name = rs.getString(names[2]);
      // Only a row with all three columns NULL reads as no reference. Example: id "a" with type
      // and name NULL gives new EntityRef("a", null, null).
      if (id == null && type == null && name == null) {
         return null;
      }
      return new EntityRef(id, type, name);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
         throws SQLException {
      // A null value writes NULL to all three columns, which nullSafeGet reads back as null.
      EntityRef ref = (EntityRef) value;
      setString(st, index, ref == null ? null : ref.getId());
      // The three parameters are consecutive, starting at index, in id, type, name order.
      setString(st, index + 1, ref == null ? null : ref.getType());
      setString(st, index + 2, ref == null ? null : ref.getName());
   }

   private static void setString(PreparedStatement st, int index, String value) throws SQLException {
      if (value == null) {
         st.setNull(index, Types.VARCHAR);
      } else {
         st.setString(index, value);
      }
   }

   @Override
   public Object deepCopy(Object value) {
      if (value == null) {
         return null;
      }
      EntityRef ref = (EntityRef) value;
      // Every copy is a new EntityRef, so the snapshot Hibernate keeps does not change when the
      // application edits the live object.
      return new EntityRef(ref.getId(), ref.getType(), ref.getName());
   }

   @Override
   public boolean isMutable() {
      // true makes Hibernate snapshot values with deepCopy and compare them with equals when it
      // checks for changes.
      return true;
   }

   @Override
   public Serializable disassemble(Object value, SessionImplementor session) {
      // The copy is cast to Serializable for Hibernate's cached form, so EntityRef must implement
      // Serializable.
      return (Serializable) deepCopy(value);
   }

   @Override
   public Object assemble(Serializable cached, SessionImplementor session, Object owner) {
      return deepCopy(cached);
   }

   @Override
   public Object replace(Object original, Object target, SessionImplementor session, Object owner) {
      // A merge always gets a fresh copy of original, and target is never modified.
      return deepCopy(original);
   }
}
