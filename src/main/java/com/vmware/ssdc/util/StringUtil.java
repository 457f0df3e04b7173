/*
 * String building for property paths and for printing iterables.
 */
package com.vmware.ssdc.util;

public class StringUtil {

   /**
    * Joins two property names into a Hibernate property path: ("org", "orgId") gives "org.orgId".
    */
   public static String combinePropertyName(String parent, String child) {
      // No checks: a null part is written as "null", as in "null.orgId".
      return parent + "." + child;
   }

   /**
    * The elements' toString() values, separated by ", " and enclosed in brackets; "null" for a
    * null iterable.
    */
   public static String iterableToString(Iterable<?> items) {
      if (items == null) {
         return "null";
      }
      StringBuilder sb = new StringBuilder("[");
      for (Object item : items) {
         // The separator is added once the builder holds more than the opening bracket; an empty
         // iterable gives "[]".
         if (sb.length() > 1) {
            sb.append(", ");
         }
         // StringBuilder.append(Object) writes a null item as "null".
         sb.append(item);
      }
      return sb.append(']').toString();
   }
}
