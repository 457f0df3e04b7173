/*
 * Takes the operation set that filterAuthorized gives for the organization data and security
 * context, then disallows operations that do not fit the organization's enabled state or its LDAP
 * and SAML settings, and returns that same narrowed set.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filter ORGANIZATION operations based on the current state of an
 * organization.
 *
 */
public class OrganizationOperationsFilter extends AbstractOrgOperationsFilter<OrganizationOperationsFilterData> {

    @Override
    public OperationSet filterAllOperations(OrganizationOperationsFilterData data, SecurityContext securityContext) {

        OperationSet operations = filterAuthorized(data, securityContext);
        Set<Operation> filteredOutOperations = new LinkedHashSet<>();

        // An enabled organization loses activate, delete and rename, while a disabled one loses
        // only deactivate. For example, an enabled organization with only LDAP on loses activate,
        // delete, edit name and both SAML imports.
        if (data.isEnabled()) {
            filteredOutOperations.add(Operation.ORGANIZATION_ACTIVATE);
            filteredOutOperations.add(Operation.ORGANIZATION_DELETE);
            filteredOutOperations.add(Operation.ORGANIZATION_EDIT_NAME);
        } else {
            filteredOutOperations.add(Operation.ORGANIZATION_DEACTIVATE);
        }
        if (!data.isLdapEnabled()) {
            filteredOutOperations.add(Operation.GROUP_IMPORT_LDAP);
            filteredOutOperations.add(Operation.USER_IMPORT_LDAP);
        }

        if (!data.isSamlEnabled()) {
            filteredOutOperations.add(Operation.GROUP_IMPORT_SAML);
            filteredOutOperations.add(Operation.USER_IMPORT_SAML);
        }

        // If SAML and LDAP are not enabled import user operations should not appear
        if (!data.isLdapEnabled()
                && !data.isSamlEnabled()) {
            // The generic user and group imports are removed only when both LDAP and SAML are off.
            filteredOutOperations.add(Operation.USER_IMPORT);
            filteredOutOperations.add(Operation.GROUP_IMPORT);
        }
        // Everything collected above is disallowed in one call, after the set is complete.
        operations.disallowAll(filteredOutOperations);

        return operations;
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.ORGANIZATION;
    }
}
