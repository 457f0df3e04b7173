/*
 * OperationsManagerImpl builds this snapshot from a user record: the name and the three flags are
 * copied from the user, and orgId is the user's organization. Because the fields are copied
 * values, later changes to the user do not show up in an instance that was already built.
 */
package com.vmware.ssdc.backendbase.security;

/**
 * The user state the {@link UserOperationsFilter} needs: the name and whether the user is
 * enabled, stranded and locked. Every flag is false until set.
 */
public class UserOperationsFilterData extends OperationsOrgFilterDataBase {

   private static final long serialVersionUID = 1L;

   private String name;
   private boolean enabled;
   private boolean stranded;
   private boolean locked;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isStranded() {
      return stranded;
   }

   public void setStranded(boolean stranded) {
      this.stranded = stranded;
   }

   public boolean isLocked() {
      return locked;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }
}
