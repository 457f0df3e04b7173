/*
 * Authorizes operations on service offering instances. Callers who are neither the instance owner
 * nor an admin of its organization get an empty set. Everyone else gets the base filter's result.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdServiceOfferingInstanceOperationsFilter
      extends AbstractOperationsFilter<VcdServiceOfferingInstanceOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(VcdServiceOfferingInstanceOperationsFilterData data,
         SecurityContext securityContext) {
      // The owner and organization ids come from the data object, so both setters must be called
      // before filtering.
      if (!isOwnerOrAdmin(securityContext, data.getOwnerId(), data.getOrgId())) {
         return new OperationSet();
      }
      return super.filterAuthorized(data, securityContext);
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.VCD_SERVICE_OFFERING_INSTANCE;
   }
}
