/*
 * Narrows the parent filter by organization. When the caller is not an administrator and the data
 * belongs to another organization, an empty OperationSet is returned. Otherwise the parent's
 * filterAuthorized decides.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

/**
 * Base of the filters for organizations, their users and their tasks: the operations of the
 * security context reach an object only in the context's own organization, or in any
 * organization for a system administrator.
 */
public abstract class AbstractOrgOperationsFilter<T extends OperationsOrgFilterDataBase>
        extends AbstractOperationsFilter<T> {

    public AbstractOrgOperationsFilter() {
        super();
    }

    @Override
    public OperationSet filterAuthorized(T data, SecurityContext securityContext) {
        // isAdmin is tested first, so an administrator's context with no organization id never
        // reaches equals; for anyone else a null organization id throws.
        if (securityContext.isAdmin() || securityContext.getOrganizationId().equals(data.getOrgId())) {
            return super.filterAuthorized(data, securityContext);
        }
        return new OperationSet();
    }
}
