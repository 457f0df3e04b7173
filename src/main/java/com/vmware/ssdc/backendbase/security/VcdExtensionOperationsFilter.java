/*
 * Authorizes operations on service extension objects by passing straight to the base filter. Only
 * the object type that the base filter works with is set here.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class VcdExtensionOperationsFilter
      extends AbstractOperationsFilter<VcdExtensionOperationsFilterData> {

   @Override
   public OperationSet filterAuthorized(VcdExtensionOperationsFilterData data,
         SecurityContext securityContext) {
      // There is no extra check, so the result is whatever the base filter allows.
      return super.filterAuthorized(data, securityContext);
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.SERVICE_EXTENSION;
   }
}
