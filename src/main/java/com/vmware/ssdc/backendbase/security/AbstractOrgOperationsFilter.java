package com.vmware.ssdc.backendbase.security;

/**
 * Base of the filters for organizations and their users; the data they filter carries the
 * {@link OperationsOrgFilterDataBase} fields. The default behaviour is that of
 * {@link AbstractOperationsFilter}.
 */
public abstract class AbstractOrgOperationsFilter<T extends OperationsOrgFilterDataBase>
        extends AbstractOperationsFilter<T> {

    public AbstractOrgOperationsFilter() {
        super();
    }
}
