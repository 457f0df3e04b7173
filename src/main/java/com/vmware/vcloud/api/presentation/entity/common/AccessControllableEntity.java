package com.vmware.vcloud.api.presentation.entity.common;

import java.util.List;

/**
 * An entity spec that carries the operations the current user may perform on the entity (their
 * names), filled in by the operations manager.
 */
public abstract class AccessControllableEntity extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private List<String> allowedOperations;

   public List<String> getAllowedOperations() {
      return allowedOperations;
   }

   public void setAllowedOperations(List<String> allowedOperations) {
      this.allowedOperations = allowedOperations;
   }
}
