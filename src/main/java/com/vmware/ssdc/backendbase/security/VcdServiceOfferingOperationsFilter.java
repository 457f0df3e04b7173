/*
 * Authorizes operations on service offering objects by passing straight to the base filter, with
 * no check of its own. Only the object type used by the base filter is set here.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdServiceOfferingOperationsFilter
      extends AbstractOperationsFilter<VcdServiceOfferingOperationsFilterData> {

      @Override
      public OperationSet filterAuthorized(VcdServiceOfferingOperationsFilterData data,
            SecurityContext securityContext) {
         return super.filterAuthorized(data, securityContext);
      }

      @Override
      protected ObjectType getObjectType() {
         // The VDC offering filter uses this same type.
         return ObjectType.VCD_SERVICE_OFFERING;
      }
}
