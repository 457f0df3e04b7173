/*
 * Sets up the database at startup. init takes one connection from the injected data source and
 * looks in the database metadata for an organization table. If the table is absent, it runs every
 * schema SQL script found on the class path through Spring's ResourceDatabasePopulator.
 * setDataSource must be called before init, and the finally block closes the connection on every
 * path.
 */
package com.vmware.ssdc.backendbase.start;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;

import javax.sql.DataSource;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Applies the SQL files under schema/ on the class path, in name order, when the database holds
 * no organization table yet.
 */
public class SchemaInitializer {

   private DataSource dataSource;

   public void setDataSource(DataSource dataSource) {
      this.dataSource = dataSource;
   }

   public void init() throws Exception {
      Connection connection = dataSource.getConnection();
      try {
         // Null catalog and schema patterns do not narrow the search, so a matching table in any
         // schema counts as already initialized.
         ResultSet tables = connection.getMetaData().getTables(null, null, "organization", null);
         if (tables.next()) {
            return;
         }
         Resource[] scripts = new PathMatchingResourcePatternResolver().getResources("classpath*:schema/*.sql");
         // Sorting by bare file name across all class-path roots lets numeric prefixes set the
         // order, so 01-tables.sql runs before 02-data.sql.
         Arrays.sort(scripts, new Comparator<Resource>() {
            @Override
            public int compare(Resource a, Resource b) {
               return a.getFilename().compareTo(b.getFilename());
            }
         });
         ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
         populator.setScripts(scripts);
         // All scripts run on this one connection; a failing statement throws out of init, and the
         // connection is still closed.
         populator.populate(connection);
      } finally {
         connection.close();
      }
   }
}
