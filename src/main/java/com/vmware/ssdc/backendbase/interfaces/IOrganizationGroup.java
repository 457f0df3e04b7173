package com.vmware.ssdc.backendbase.interfaces;

/**
 * A group's membership in an organization.
 */
public interface IOrganizationGroup extends IOrganizationMember {
}
