/*
 * Authorizes VDC service offering operations by passing straight to the base filter. It adds no
 * check of its own and only supplies an object type.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdVdcServiceOfferingOperationsFilter
      extends AbstractOperationsFilter<VcdVdcServiceOfferingOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(VcdVdcServiceOfferingOperationsFilterData data,
         SecurityContext securityContext) {
      return super.filterAuthorized(data, securityContext);
   }

   @Override
   protected ObjectType getObjectType() {
      // This is the same type as the plain service offering filter, so both share one set of
      // rights.
      return ObjectType.VCD_SERVICE_OFFERING;
   }
}
