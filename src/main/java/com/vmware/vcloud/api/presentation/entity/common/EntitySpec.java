package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;

/**
 * The base of the presentation specs: a reference to the entity itself (self, also read as the
 * entity ref), a name and a description.
 */
public class EntitySpec implements Serializable {

   private static final long serialVersionUID = 1L;

   private EntityRef self;
   private String name;
   private String description;

   public EntitySpec() {
   }

   public EntitySpec(String name, String description) {
      this.name = name;
      this.description = description;
   }

   /**
    * A shallow copy of the base part of the given spec.
    */
   public EntitySpec(EntitySpec other) {
      this.self = other.self;
      this.name = other.name;
      this.description = other.description;
   }

   public EntityRef getSelf() {
      return self;
   }

   public void setSelf(EntityRef self) {
      this.self = self;
   }

   public EntityRef getEntityRef() {
      return self;
   }

   public void setEntityRef(EntityRef entityRef) {
      this.self = entityRef;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
