/*
 * Partitions a collection into consecutive fixed-size batches.
 */
package com.vmware.ssdc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Utils {

   /**
    * Splits the collection, in its iteration order, into lists of at most maxSize elements:
    * 2500 elements with maxSize 1000 give lists of 1000, 1000 and 500. An empty collection gives
    * an empty list.
    */
   public static <T> List<List<T>> splitCollection(Collection<T> collection, int maxSize) {
      List<List<T>> lists = new ArrayList<List<T>>();
      List<T> current = null;
      for (T item : collection) {
         // A new list starts on the first item and whenever the current one is full; with maxSize
         // 0 the size passes 0 before it is tested, so every item lands in one list.
         if (current == null || current.size() == maxSize) {
            current = new ArrayList<T>(maxSize);
            lists.add(current);
         }
         current.add(item);
      }
      return lists;
   }
}
