package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdVmServiceOfferingInstanceOperationsFilter
      extends AbstractOperationsFilter<VcdVmServiceOfferingInstanceOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(VcdVmServiceOfferingInstanceOperationsFilterData data,
         SecurityContext securityContext) {
      return super.filterAuthorized(data, securityContext);
   }

   /**
    * Uses the same object type as the instance filter but applies no owner-or-admin check before
    * the base rules.
    */
   @Override
   protected ObjectType getObjectType() {
      return ObjectType.VCD_SERVICE_OFFERING_INSTANCE;
   }
}
