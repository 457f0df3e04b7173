package com.vmware.ssdc.backendbase.interfaces;

/**
 * Interface class for system organization.
 *
 */
@Deprecated
public interface ISysOrganization extends IOrganization{
}
