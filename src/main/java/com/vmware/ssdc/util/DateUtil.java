/*
 * Holds a far-future date that DbConfig uses to mean a disabled sync, and a current-time helper.
 */
package com.vmware.ssdc.util;

import java.util.Date;

public class DateUtil {

   /** The latest date a column holds: the start of year 9999. */
   public static final Date MAX_DATE_VALUE = new Date(253370764800000L);

   public static Date now() {
      return new Date();
   }
}
