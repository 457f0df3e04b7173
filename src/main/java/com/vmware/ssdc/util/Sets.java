/*
 * Builds a HashSet from varargs.
 */
package com.vmware.ssdc.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Sets {

   /**
    * A new modifiable set of the given elements; contains(null) answers false rather than
    * throwing.
    */
   @SafeVarargs
   public static <T> Set<T> asSet(T... elements) {
      // Duplicates collapse by equals and order is lost: asSet("a", "a", "b") has two elements.
      return new HashSet<T>(Arrays.asList(elements));
   }
}
