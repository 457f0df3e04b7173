/*
 * Limits the operations allowed on a role: the base filter computes the authorized set, then for
 * the role with ADMIN_ROLE_ID only the two view operations can remain.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

import java.util.HashSet;
import java.util.Set;

public class RoleOperationsFilter extends AbstractOperationsFilter<RoleOperationsFilterData> {

    private static final Set<Operation> adminRoleOperations = new HashSet<Operation>();

    static {
        adminRoleOperations.add(Operation.ROLE_SIMPLE_VIEW);
        adminRoleOperations.add(Operation.ROLE_VIEW);
    }

    @Override
    public OperationSet filterAuthorized(
            RoleOperationsFilterData data,
            SecurityContext securityContext) {

        OperationSet operations = super.filterAuthorized(data, securityContext);

        if (Constants.ADMIN_ROLE_ID.equals(data.getId())) {
            // Any operation besides ROLE_SIMPLE_VIEW and ROLE_VIEW is dropped, whatever the
            // caller's rights.
            operations.retainAll(adminRoleOperations);
        }

        return operations;
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.ROLE;
    }
}
