package com.vmware.ssdc.backendbase.security;

/**
 * Base filter input for the objects filtered by an {@link AbstractOrgOperationsFilter}.
 */
public class OperationsOrgFilterDataBase extends OperationsFilterDataBase {

    private static final long serialVersionUID = 1L;

}
