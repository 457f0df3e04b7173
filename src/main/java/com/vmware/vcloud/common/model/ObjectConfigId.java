/*
 * Composite key made of a type name, an object id and a setting name. Keys are compared field by
 * field, and a null field equals only a null field.
 */
package com.vmware.vcloud.common.model;

import java.io.Serializable;

/**
 * The key of one per-object setting: the object's type name, its id and the setting name.
 */
public class ObjectConfigId implements Serializable {

   private static final long serialVersionUID = 1L;

   private String objectType;
   private BaseObjectId objectId;
   private String name;

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public void setObjectId(BaseObjectId objectId) {
      this.objectId = objectId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public boolean equals(Object o) {
      // Also rejects null, since instanceof is false for it.
      if (!(o instanceof ObjectConfigId)) {
         return false;
      }
      ObjectConfigId other = (ObjectConfigId) o;
      return eq(objectType, other.objectType) && eq(objectId, other.objectId) && eq(name, other.name);
   }

   private static boolean eq(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode() {
      // Combines the three hashes with a factor of 31 and counts null as 0. For example, with
      // objectType and objectId null and name "a", the steps give 0, then 0, then 0 * 31 + 97 =
      // 97.
      int h = objectType == null ? 0 : objectType.hashCode();
      h = h * 31 + (objectId == null ? 0 : objectId.hashCode());
      return h * 31 + (name == null ? 0 : name.hashCode());
   }
}
