/*
 * Hibernate user type that stores a BaseObjectId as the string from getId() and rebuilds it with
 * the constructor on read. Equality and copying come from ImmutableUserType.
 */
package com.vmware.vcloud.common.persist.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Maps a {@link BaseObjectId} to one varchar column holding its id string.
 */
public class BaseObjectIdType extends ImmutableUserType {

   /**
    * Shared array returned by sqlTypes() on every call, so it must not be modified.
    */
   private static final int[] SQL_TYPES = { Types.VARCHAR };

   @Override
   public int[] sqlTypes() {
      return SQL_TYPES;
   }

   @Override
   public Class<?> returnedClass() {
      return BaseObjectId.class;
   }

   @Override
   public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
      String id = rs.getString(names[0]);
      // SQL NULL reads as a null id rather than a BaseObjectId wrapping a null string, and
      // nullSafeSet writes a null id back as NULL.
      return id == null ? null : new BaseObjectId(id);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
      if (value == null) {
         st.setNull(index, Types.VARCHAR);
      } else {
         // The column holds exactly the string from getId(), which is the same string the
         // constructor receives when the row is read.
         st.setString(index, ((BaseObjectId) value).getId());
      }
   }
}
