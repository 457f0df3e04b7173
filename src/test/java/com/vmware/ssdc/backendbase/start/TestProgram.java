/*
 * Builds the shared Spring context lazily and only once. The first call empties the test database,
 * sets the system properties the context reads, then loads Main.CONTEXT; every later call returns
 * that same context. The method is synchronized, so two concurrent first calls cannot build two
 * contexts or drop the schema under a running one.
 */
package com.vmware.ssdc.backendbase.start;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program's context once per test run on an emptied test database
 * (security_test on local PostgreSQL, as .ci/run makes it), so the start applies the schema.
 */
public final class TestProgram {

   private static ClassPathXmlApplicationContext context;

   private TestProgram() {
   }

   public static synchronized ClassPathXmlApplicationContext start() throws Exception {
      if (context == null) {
         // The test.db.url property overrides the database, and the same URL is handed to the
         // program as db.url.
         String url = System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/security_test");
         Connection connection = DriverManager.getConnection(url, "security", "security");
         try {
            // Drops everything in public, so every run starts from an empty schema.
            connection.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
         } finally {
            connection.close();
         }
         System.setProperty("db.url", url);
         // each test run has its own broker connector, so runs beside another cell do not collide
         if (System.getProperty("broker.connector") == null) {
            // Port zero lets the broker bind whatever free port it gets.
            System.setProperty("broker.connector", "tcp://127.0.0.1:0");
         }
         // this cell's broker is joined to another cell's broker, which the failover tests start on a
         // port that is free now
         if (System.getProperty("broker.network") == null) {
            // Binding port zero makes the operating system pick a free port; the socket is then
            // closed so the other broker can take that port later.
            ServerSocket socket = new ServerSocket(0);
            System.setProperty("broker.network", "static:(tcp://127.0.0.1:" + socket.getLocalPort()
                  + ")?maxReconnectDelay=5000");
            socket.close();
         }
         // the web server listens on a port that is free now
         if (System.getProperty("http.port") == null) {
            ServerSocket socket = new ServerSocket(0);
            System.setProperty("http.port", String.valueOf(socket.getLocalPort()));
            socket.close();
         }
         context = new ClassPathXmlApplicationContext(Main.CONTEXT);
      }
      return context;
   }
}
