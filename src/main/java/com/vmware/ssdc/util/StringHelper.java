/*
 * Null-tolerant string equality and joining.
 */
package com.vmware.ssdc.util;

public class StringHelper {

   /**
    * Two nulls are equal; a null and a string are not.
    */
   public static boolean equals(String a, String b, StringComparison comparison) {
      if (a == null || b == null) {
         // Reference equality here is true only when both are null, and equals is never called on
         // null.
         return a == b;
      }
      return comparison == StringComparison.OrdinalIgnoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
   }

   /**
    * The items separated by the separator; a null item is written as an empty string, a null
    * array gives "".
    */
   public static String Join(String separator, String[] items) {
      if (items == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < items.length; i++) {
         // The separator goes before every item but the first, so null items keep their places:
         // {"a", null, "b"} with "," gives "a,,b".
         if (i > 0) {
            sb.append(separator);
         }
         if (items[i] != null) {
            sb.append(items[i]);
         }
      }
      return sb.toString();
   }
}
