/*
 * Registered in OperationsManagerImpl, but reached only through getAuthorizedForData or
 * getOperationsForData.
 */
package com.vmware.ssdc.backendbase.security;

/**
 * Adds no fields; the filter needs only the object id.
 */
public class VcdExtensionOperationsFilterData extends OperationsFilterDataBase {
   private static final long serialVersionUID = 1L;
}
