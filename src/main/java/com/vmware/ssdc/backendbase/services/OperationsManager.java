/*
 * Declares checks of which operations the current session, or a given user, may perform, overall,
 * per object type, per entity or per filter data, answered as an OperationSet or a boolean. The
 * validate methods take the same scopes with one operation or a set and return nothing.
 * BeanProvider hands out the injected implementation through getOperationsManager.
 */
package com.vmware.ssdc.backendbase.services;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.OperationSet;
import com.vmware.ssdc.backendbase.security.OperationsFilterData;
import com.vmware.vcloud.api.presentation.entity.common.AccessControllableEntity;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

import java.util.Set;

public interface OperationsManager
{
    OperationSet getAuthorizedInSession();

    OperationSet getAuthorizedInSessionForType(ObjectType type);

    OperationSet getAuthorizedForEntity(EntityRef ref);

    OperationSet getAuthorizedForData(OperationsFilterData data);

    OperationSet getAuthorizedUserForEntity(EntityRef targetUser, EntityRef targetUserParent,
            EntityRef entityRef);

    boolean isAuthorizedAccessToEntityRef(EntityRef targetRef);

    void validateAuthorizedInSession(Operation operation);

    void validateAuthorizedInSession(Set<Operation> operations);

    void validateAuthorizedForEntity(EntityRef ref, Operation operation);

    void validateAuthorizedForEntity(EntityRef ref, Set<Operation> operations);

    void validateAuthorizedAccessToEntityRef(EntityRef targetRef);

    OperationSet getOperationsForEntity(EntityRef ref);

    OperationSet getOperationsForData(OperationsFilterData data);

    void populateSpecOperations(AccessControllableEntity target);

    boolean isOperationAllowedInSession(Operation operation);
}
