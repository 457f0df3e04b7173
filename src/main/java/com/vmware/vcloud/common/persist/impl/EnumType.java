/*
 * Parameterized Hibernate user type that stores any enum as its constant name. Hibernate passes
 * the mapping's parameters to setParameterValues before using the type, and that call resolves the
 * enum class. returnedClass and the read path depend on that class having been set.
 */
package com.vmware.vcloud.common.persist.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.util.ReflectHelper;

/**
 * Maps an enum to a varchar column holding the constant's name(). Parameter "enumClass" names
 * the enum class.
 */
public class EnumType extends ImmutableUserType implements ParameterizedType {

   private static final int[] SQL_TYPES = { Types.VARCHAR };

   @SuppressWarnings("rawtypes")
   private Class<? extends Enum> enumClass;

   @Override
   @SuppressWarnings("unchecked")
   public void setParameterValues(Properties parameters) {
      // Missing Properties and a missing enumClass entry raise the same HibernateException, at
      // mapping setup rather than on the first read.
      String className = parameters == null ? null : parameters.getProperty("enumClass");
      if (className == null) {
         throw new HibernateException("EnumType needs the parameter enumClass");
      }
      try {
         // asSubclass throws ClassCastException, not HibernateException, when the named class
         // exists but is not an enum.
         enumClass = ReflectHelper.classForName(className).asSubclass(Enum.class);
      } catch (ClassNotFoundException e) {
         throw new HibernateException("Enum class not found: " + className, e);
      }
   }

   @Override
   public int[] sqlTypes() {
      return SQL_TYPES;
   }

   @Override
   public Class<?> returnedClass() {
      // Null until setParameterValues has run.
      return enumClass;
   }

   @Override
   @SuppressWarnings("unchecked")
   public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
      String name = rs.getString(names[0]);
      // Enum.valueOf is case-sensitive and throws IllegalArgumentException when a stored name
      // matches no constant, for example after that constant has been renamed.
      return name == null ? null : Enum.valueOf(enumClass, name);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
      if (value == null) {
         st.setNull(index, Types.VARCHAR);
      } else {
         // name() is stored, not ordinal(), so reordering constants keeps existing rows readable
         // while renaming a constant does not.
         st.setString(index, ((Enum<?>) value).name());
      }
   }
}
