/*
 * Reverse lookup by linear scan in declaration order, so with duplicate values the first constant
 * wins.
 */
package com.vmware.ssdc.util;

public class EnumUtil {

   /**
    * Returns the constant of the enum whose getValue() equals the given value, or null when no
    * constant matches.
    */
   public static <E extends Enum<E> & IEnum<?>> E fromValue(Class<E> enumClass, Object value) {
      for (E e : enumClass.getEnumConstants()) {
         Object v = e.getValue();
         // equals is type-sensitive: a Long 3 never matches an Integer value 3.
         if (v == null ? value == null : v.equals(value)) {
            return e;
         }
      }
      return null;
   }
}
