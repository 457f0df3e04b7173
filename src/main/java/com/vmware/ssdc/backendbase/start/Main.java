package com.vmware.ssdc.backendbase.start;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * The start: loads the program's Spring context (which applies the schema to an empty
 * database) and keeps running until the process is stopped.
 */
public class Main {

   public static final String CONTEXT = "security-context.xml";

   private static final Logger LOGGER = LoggerHelper.getLogger(Main.class);

   public static void main(String[] args) throws InterruptedException {
      final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
      context.registerShutdownHook();
      LOGGER.info("Security started");
      System.out.println("Security started");
      Thread.currentThread().join();
   }
}
