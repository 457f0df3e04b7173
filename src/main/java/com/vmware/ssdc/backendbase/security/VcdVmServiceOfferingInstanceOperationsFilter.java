package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdVmServiceOfferingInstanceOperationsFilter
      extends AbstractOperationsFilter<VcdVmServiceOfferingInstanceOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(VcdVmServiceOfferingInstanceOperationsFilterData data,
         SecurityContext securityContext) {
      // Callers who are neither the instance owner nor an admin of its organization get an empty
      // set, as for the other service offering instances.
      if (!isOwnerOrAdmin(securityContext, data.getOwnerId(), data.getOrgId())) {
         return new OperationSet();
      }
      return super.filterAuthorized(data, securityContext);
   }

   /**
    * Uses the same object type as the instance filter.
    */
   @Override
   protected ObjectType getObjectType() {
      return ObjectType.VCD_SERVICE_OFFERING_INSTANCE;
   }
}
