package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;

/**
 * A reference to an entity: its id, its type name and its display name.
 */
public class EntityRef implements Serializable {

   private static final long serialVersionUID = 1L;

   private String id;
   private String type;
   private String name;

   public EntityRef() {
   }

   public EntityRef(String id, String type, String name) {
      this.id = id;
      this.type = type;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /** Two references are equal when they name the same id of the same type; the name is ignored. */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof EntityRef)) {
         return false;
      }
      EntityRef other = (EntityRef) o;
      return eq(id, other.id) && eq(type, other.type);
   }

   private static boolean eq(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int hashCode() {
      return (id == null ? 0 : id.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
   }

   @Override
   public String toString() {
      return type + ":" + id + (name == null ? "" : " (" + name + ")");
   }
}
