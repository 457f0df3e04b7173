package com.vmware.vcloud.common.persist.impl;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Maps a String to a binary (bytea) column, as the bytes of the platform charset.
 */
public class StringBytesType implements UserType {

   private static final int[] SQL_TYPES = { Types.VARBINARY };

   @Override
   public int[] sqlTypes() {
      return SQL_TYPES;
   }

   @Override
   public Class<?> returnedClass() {
      return String.class;
   }

   @Override
   public boolean equals(Object x, Object y) {
      return x == null ? y == null : x.equals(y);
   }

   @Override
   public int hashCode(Object x) {
      return x.hashCode();
   }

   @Override
   public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
      byte[] bytes = rs.getBytes(names[0]);
      return bytes == null ? null : new String(bytes);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
      if (value == null) {
         st.setNull(index, Types.VARBINARY);
      } else {
         st.setBytes(index, ((String) value).getBytes());
      }
   }

   @Override
   public Object deepCopy(Object value) {
      return value;
   }

   @Override
   public boolean isMutable() {
      return false;
   }

   @Override
   public Serializable disassemble(Object value) {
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
