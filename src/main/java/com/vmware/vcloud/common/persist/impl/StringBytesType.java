/*
 * Hibernate user type that keeps a String in a binary column. It encodes on write and decodes on
 * read using the JVM's default charset.
 */
package com.vmware.vcloud.common.persist.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a String to a binary (bytea) column, as the bytes of the platform charset.
 */
public class StringBytesType extends ImmutableUserType {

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
   public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
      byte[] bytes = rs.getBytes(names[0]);
      // Both new String(bytes) here and getBytes() below use the default charset, so text reads
      // back the same only when writer and reader share that default.
      return bytes == null ? null : new String(bytes);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
      if (value == null) {
         st.setNull(index, Types.VARBINARY);
      } else {
         // Example: under UTF-8, "é" is stored as two bytes.
         st.setBytes(index, ((String) value).getBytes());
      }
   }
}
