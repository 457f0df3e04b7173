/*
 * Operations filter for service offering instance objects. It adds no filtering of its own, leaves
 * authorization to AbstractOperationsFilter, and only supplies the object type that base class
 * needs.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

public class AdminServiceOfferingInstanceOperationsFilter extends
        AbstractOperationsFilter<AdminServiceOfferingInstanceOperationsFilterData> {

    @Override
    public OperationSet filterAuthorized(
            final AdminServiceOfferingInstanceOperationsFilterData data,
            final SecurityContext securityContext) {

        /*
         * First find all operations within Super OperationsFilter class.
         */
        return super.filterAuthorized(data, securityContext);
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.VCD_SERVICE_OFFERING_INSTANCE;
    }

}
