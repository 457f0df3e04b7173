/*
 * Entry point of the program. It builds the Spring context, reports the start both to the log and
 * to standard output, and then parks the main thread so the beans keep serving.
 */
package com.vmware.ssdc.backendbase.start;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * The start: loads the program's Spring context (which applies the schema to an empty
 * database) and keeps running until the process is stopped; a start that fails ends the process
 * with status 1.
 */
public class Main {

   /**
    * Resolved by ClassPathXmlApplicationContext relative to the root of the class path.
    */
   public static final String CONTEXT = "security-context.xml";

   private static final Logger LOGGER = LoggerHelper.getLogger(Main.class);

   public static void main(String[] args) throws InterruptedException {
      final ClassPathXmlApplicationContext context;
      try {
         context = new ClassPathXmlApplicationContext(CONTEXT);
      } catch (RuntimeException e) {
         // the failed start has destroyed the beans it made; exiting also ends threads they left (Jetty's)
         LOGGER.error(e, "Security failed to start");
         System.err.println("Security failed to start: " + e);
         System.exit(1);
         // Never reached after System.exit, but needed so the compiler sees the final context
         // assigned on every path that continues.
         return;
      }
      // Closes the context, and so runs the beans' destroy callbacks, when the JVM shuts down.
      context.registerShutdownHook();
      LOGGER.info("Security started");
      System.out.println("Security started");
      // Joining the current thread never returns on its own, so main waits here until the process
      // is stopped and the shutdown hook closes the context.
      Thread.currentThread().join();
   }
}
