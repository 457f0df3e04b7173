/*
 * A plain bean for one name/value row: name is the identifier DbConfig looks rows up by, and value
 * holds the setting as text.
 */
package com.vmware.ssdc.library.db;

/**
 * One setting of DbConfig: a row of the db_config table.
 */
public class DbConfigEntry {

   private String name;
   private String value;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
