/*
 * Adds an organization id to the base filter data; OperationsManagerImpl sets it to the org's own
 * id for organizations, the user's org for users and the job's org for tasks.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Base filter input for the objects filtered by an {@link AbstractOrgOperationsFilter}: the
 * organization the object belongs to.
 */
public class OperationsOrgFilterDataBase extends OperationsFilterDataBase {

    private static final long serialVersionUID = 1L;

    private BaseObjectId orgId;

    public BaseObjectId getOrgId() {
        return orgId;
    }

    public void setOrgId(BaseObjectId orgId) {
        this.orgId = orgId;
    }
}
