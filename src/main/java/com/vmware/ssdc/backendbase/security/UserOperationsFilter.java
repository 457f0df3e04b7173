/*
 * Limits the operations offered on a user object. filterAuthorized gives the user named "system"
 * no operations and passes every other user to the organization base filter. filterAllOperations
 * then removes actions that make no sense for the user's current enabled, stranded and locked
 * state.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

import java.util.LinkedHashSet;
import java.util.Set;

public class UserOperationsFilter extends AbstractOrgOperationsFilter<UserOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(UserOperationsFilterData data,
         SecurityContext securityContext) {
      // The match ignores case, so "SYSTEM" also gets an empty set.
      if (data.getName().equalsIgnoreCase("system")) {
         return new OperationSet(); // No privileges to system user
      }
      return super.filterAuthorized(data, securityContext);
   }

   @Override
   public OperationSet filterAllOperations(UserOperationsFilterData data,
         SecurityContext securityContext) {
      OperationSet operations = super.filterAllOperations(data, securityContext);
      Set<Operation> filteredOutOperations = new LinkedHashSet<>();
      // For example, an enabled, non-stranded, unlocked user loses enable, delete and unlock.
      if (data.isEnabled()) {
         // Enabled users can't be enabled again
         filteredOutOperations.add(Operation.USER_ENABLE);
         // Enabled users can only be deleted if they are stranded
         if (!data.isStranded()) {
            filteredOutOperations.add(Operation.USER_DELETE);
         }
      }
      else {
         // Disabled users can't be disabled again
         filteredOutOperations.add(Operation.USER_DISABLE);
      }
      if (!data.isLocked()) {
         filteredOutOperations.add(Operation.USER_UNLOCK);
      }
      // All removals are applied in one call, after the full set has been gathered.
      operations.disallowAll(filteredOutOperations);
      return operations;
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.USER;
   }
}
