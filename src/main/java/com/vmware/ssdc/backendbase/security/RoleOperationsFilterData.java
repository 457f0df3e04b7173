/*
 * Input type for RoleOperationsFilter, adding no members beyond its serial version.
 */
package com.vmware.ssdc.backendbase.security;

public class RoleOperationsFilterData extends OperationsFilterDataBase {

    private static final long serialVersionUID = 1L;

}
