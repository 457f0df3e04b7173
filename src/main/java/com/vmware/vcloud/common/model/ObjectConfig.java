/*
 * Holds one setting value under a composite ObjectConfigId, whose equals and hashCode decide when
 * two settings count as the same entry.
 */
package com.vmware.vcloud.common.model;

/**
 * One per-object setting: a name and its string value for an object of some type.
 */
public class ObjectConfig {

   private ObjectConfigId id;
   private String value;

   public ObjectConfigId getId() {
      return id;
   }

   public void setId(ObjectConfigId id) {
      this.id = id;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
