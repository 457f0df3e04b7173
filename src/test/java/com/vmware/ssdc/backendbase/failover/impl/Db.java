/*
 * Opens a fresh JDBC connection from the db.url system property for every call and closes it
 * before returning, so nothing is kept between calls and, under the driver's default auto-commit,
 * each statement commits on its own. update and value bind their arguments in order to the ?
 * placeholders. await polls value, and insertVcenter and setConfig are built on update.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Plain SQL on the test database, for rows the jobs find (cells of other runs, vCenters, locks).
 */
final class Db {

   private Db() {
   }

   private static Connection connect() throws SQLException {
      return DriverManager.getConnection(System.getProperty("db.url"), "security", "security");
   }

   static int update(String sql, Object... args) throws SQLException {
      Connection connection = connect();
      try {
         PreparedStatement statement = connection.prepareStatement(sql);
         // JDBC parameters are numbered from 1, so args[0] binds the first placeholder.
         for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
         }
         // Returns the affected row count, which setConfig uses to tell an existing row from a
         // missing one.
         return statement.executeUpdate();
      } finally {
         connection.close();
      }
   }

   /** The first column of the first row, or null without a row. */
   static Object value(String sql, Object... args) throws SQLException {
      Connection connection = connect();
      try {
         PreparedStatement statement = connection.prepareStatement(sql);
         for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
         }
         ResultSet rows = statement.executeQuery();
         return rows.next() ? rows.getObject(1) : null;
      } finally {
         connection.close();
      }
   }

   /** Waits up to timeoutMs for the query to give the expected value. */
   static boolean await(Object expected, long timeoutMs, String sql, Object... args) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (true) {
         Object actual = value(sql, args);
         // A null expected value waits for either no row or a null first column.
         if (expected == null ? actual == null : expected.equals(actual)) {
            return true;
         }
         // The query runs before the deadline check, so at least one query is made even with a
         // timeout of 0. With 250 ms it queries at about 0, 100, 200 and 300 ms and returns false
         // after the last one.
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(100);
      }
   }

   /** A vCenter row; cellInstanceId 0 means no cell listens to it. */
   static void insertVcenter(String vcId, String status, int cellInstanceId, String listenerState)
         throws SQLException {
      // The URL uses the first eight characters of vcId, so vcId must be at least that long or
      // substring throws.
      update("INSERT INTO virtual_center (vc_id, name, url, status, cell_instance_id, listener_state)"
            + " VALUES (?, ?, ?, ?, ?, ?)", vcId, "vc-" + vcId, "https://vc-" + vcId.substring(0, 8)
            + ".example.test/sdk", status, cellInstanceId, listenerState);
   }

   static void setConfig(String name, String value) throws SQLException {
      // An update that touches zero rows means the name is absent, and only then is the row
      // inserted.
      if (update("UPDATE db_config SET value = ? WHERE name = ?", value, name) == 0) {
         update("INSERT INTO db_config (name, value) VALUES (?, ?)", name, value);
      }
   }
}
