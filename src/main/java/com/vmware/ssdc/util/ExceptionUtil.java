/*
 * Renders a throwable's stack trace to a String through an in-memory PrintWriter.
 */
package com.vmware.ssdc.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

   /**
    * The stack trace as printStackTrace writes it, causes included.
    */
   public static String getStackTraceString(Throwable t) {
      StringWriter writer = new StringWriter();
      PrintWriter printWriter = new PrintWriter(writer);
      t.printStackTrace(printWriter);
      // This PrintWriter does not auto-flush, so flushing ensures all the text has reached the
      // buffer.
      printWriter.flush();
      return writer.toString();
   }
}
