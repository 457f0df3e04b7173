/*
 * Filter input for service offering instance checks. It adds owner and organization ids to the
 * object id from OperationsFilterDataBase, without validating them.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;

public class AdminServiceOfferingInstanceOperationsFilterData
        extends OperationsFilterDataBase {

    private static final long serialVersionUID = 1L;
    private BaseObjectId ownerId;
    private BaseObjectId orgId;

    public BaseObjectId getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(BaseObjectId ownerId) {
        this.ownerId = ownerId;
    }

    public void setOrgId(BaseObjectId orgId) {
        this.orgId = orgId;
    }

    public BaseObjectId getOrgId() {
        return this.orgId;
    }

}
