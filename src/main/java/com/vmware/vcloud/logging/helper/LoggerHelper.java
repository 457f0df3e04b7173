/*
 * Wraps a log4j logger, by name or class name, in the program's own Logger, building a new wrapper
 * on each call.
 */
package com.vmware.vcloud.logging.helper;

import com.vmware.vcloud.logging.Logger;

public class LoggerHelper {

   public static Logger getLogger(String name) {
      return new Logger(org.apache.log4j.Logger.getLogger(name));
   }

   public static Logger getLogger(Class<?> clazz) {
      return getLogger(clazz.getName());
   }
}
