package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

/**
 * Operation Filter Class
 *
 * @param <T>
 *            Operation Filter Data
 */
public interface OperationsFilter<T> {

    /**
     * Filters Authorized Operations
     *
     */
    OperationSet filterAuthorized(T data, SecurityContext securityContext);

    /**
     * Filters All Operations (regardless of authorization)
     *
     */
    OperationSet filterAllOperations(T data, SecurityContext securityContext);
}
