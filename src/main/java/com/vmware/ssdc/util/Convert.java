/*
 * Static conversions: any Number to int, and bytes to and from Base64 text through Apache Commons
 * Codec.
 */
package com.vmware.ssdc.util;

import org.apache.commons.codec.binary.Base64;

public class Convert {

   /**
    * The int value of a number of any boxed type (Integer from a Criteria row count, Long, ...).
    */
   public static int toInteger(Object value) {
      // Narrows like intValue: a large Long wraps, and a non-Number throws ClassCastException.
      return ((Number) value).intValue();
   }

   public static String toBase64String(byte[] bytes) {
      return Base64.encodeBase64String(bytes);
   }

   public static byte[] fromBase64String(String text) {
      return Base64.decodeBase64(text);
   }
}
