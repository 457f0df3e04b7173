/*
 * Generic helpers over collections and maps: converting every element, a map lookup that reports
 * presence apart from the value, and list difference and intersection that keep the order of the
 * first list.
 */
package com.vmware.ssdc.util.collections;

import com.vmware.ssdc.util.Converter;
import com.vmware.ssdc.util.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

   /**
    * The converted items, in the order of the input.
    */
   public static <I, O> List<O> ConvertAll(Collection<? extends I> items,
         Converter<? super I, ? extends O> converter) {
      // Presized to the input; converter results are added as returned, nulls included.
      List<O> result = new ArrayList<O>(items.size());
      for (I item : items) {
         result.add(converter.Invoke(item));
      }
      return result;
   }

   /**
    * Sets ref.value to the value stored under the key and returns true when the map holds the
    * key; otherwise leaves ref alone and returns false.
    */
   public static <K, V> boolean tryGetValue(Map<K, V> map, K key, Ref<V> ref) {
      // containsKey rather than a null check on get, so a key mapped to null still gives true and
      // sets ref.value to null.
      if (!map.containsKey(key)) {
         return false;
      }
      ref.value = map.get(key);
      return true;
   }

   /**
    * The elements of a that b does not contain (by equals), in the order of a.
    */
   public static <T> List<T> difference(List<T> a, List<T> b) {
      List<T> result = new ArrayList<T>();
      for (T item : a) {
         // b.contains scans b for every element of a, so the cost grows with a.size() times
         // b.size(); duplicates in a are kept: [1, 1, 2] minus [2] gives [1, 1].
         if (!b.contains(item)) {
            result.add(item);
         }
      }
      return result;
   }

   /**
    * The elements of a that b also contains (by equals), in the order of a.
    */
   public static <T> List<T> intersection(List<T> a, List<T> b) {
      List<T> result = new ArrayList<T>();
      for (T item : a) {
         // Same scan as difference: [1, 1, 2] with [1] gives [1, 1].
         if (b.contains(item)) {
            result.add(item);
         }
      }
      return result;
   }
}
