/*
 * Base for per-type operation filters. By default a user may perform the operations in the
 * security context whose object type matches the subclass's getObjectType. It also offers
 * ownership and organization-admin checks that subclasses combine in their own filterAuthorized. A
 * lazily fetched AclManager, shared by all subclasses, serves ACL lookups.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.List;

public abstract class AbstractOperationsFilter<T> implements OperationsFilter<T>
{

    /**
     * Shared by all filter subclasses; filled from AclManagerImpl.getInstance on the first
     * getAclManager call.
     */
    private static AclManager aclManager = null;

    public AbstractOperationsFilter()
    {
        super();
    }


    protected static AclManager getAclManager()
    {
        if (aclManager == null)
        {
            aclManager = AclManagerImpl.getInstance();
        }

        return aclManager;
    }

    protected OperationSet getSessionAuthorizedOperationsFromContext(SecurityContext context)
    {
        OperationSet operations = new OperationSet();
        ObjectType objectType = getObjectType();
        List<Operation> operationsInContext = context.getOperations();
        // Keeps each context operation that operates on this filter's object type; an empty
        // context list gives an empty set.
        for (Operation operation : operationsInContext)
        {
            if (operation.operatesOnObjectType(objectType))
            {
                operations.allow(operation);
            }
        }
        return operations;
    }



    /**
     * Default behavior for operations filter. It simply checks the operations/permissions in the session context.
     */
    @Override
    public OperationSet filterAuthorized(T filterData, SecurityContext securityContext)
    {
        // filterData is ignored, so every object of the type gets the same set unless a subclass
        // overrides this method.
        return getSessionAuthorizedOperationsFromContext(securityContext);

    }


    /**
     * Default behavior for operations filter. It simply checks the operations/permissions in the session context.
     */
    @Override
    public OperationSet filterAllOperations(T filterData, SecurityContext securityContext)
    {
        // Delegates to filterAuthorized, so overriding that method also changes this result.
        return filterAuthorized(filterData, securityContext);
    }

    /**
     * The object type whose operations this filter keeps from the security context.
     */
    protected abstract ObjectType getObjectType();

    /**
     * Helper function to check whether an object is owned by the current user, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectUserId The user id of the object to check.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is either the object owner or the user is at least a global admin.
     */
    protected boolean isOwnerOrAdmin(SecurityContext securityContext, int objectUserId, int objectOrganizationId)
    {
        // Wraps the int ids in BaseObjectId and uses the object-id overload.
        return isOwnerOrAdmin(securityContext, new BaseObjectId(objectUserId), new BaseObjectId(objectOrganizationId));
    }

    /**
     * Helper function to check whether an object is owned by the current user, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectUserId The user id of the object to check.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is either the object owner or the user is at least a global admin.
     */
    protected boolean isOwnerOrAdmin(SecurityContext securityContext, BaseObjectId objectUserId,
            BaseObjectId objectOrganizationId)
    {

        // Checked in order: owner of the object in its organization, then system admin, then
        // holder of GENERAL_ADMINISTRATOR_CONTROL in the object's organization. The first match
        // returns true.
        if (isOwner(securityContext, objectUserId, objectOrganizationId))
        {
            return true;
        }

        if (securityContext.isAdmin())
        {
            return true;
        }

        if (isControlAdmin(securityContext, objectOrganizationId)) {
            return true;
        }

        return false;
    }

    /**
     * Helper function to check whether an object is owned by the some one in the same org, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is admin in the passed in organization or the user is at least a global admin.
     */
    @Deprecated
    protected boolean isViewAdmin(SecurityContext securityContext, int objectOrganizationId) {
        return isViewAdmin(securityContext, new BaseObjectId(objectOrganizationId));
    }

    /**
     * Helper function to check whether an object is owned by the some one in the same org, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is admin in the passed in organization or the user is at least a global admin.
     */
    protected boolean isViewAdmin(SecurityContext securityContext, BaseObjectId objectOrganizationId) {
        // A system admin passes for any organization.
        if (securityContext.isAdmin()) {
            return true;
        }

        // An organization admin passes only for objects in their own organization. With
        // GENERAL_ADMINISTRATOR_VIEW and organization 5, an object in organization 5 returns true
        // and one in organization 6 returns false.
        boolean isViewAdmin =
            securityContext.getOperations().contains(Operation.GENERAL_ADMINISTRATOR_VIEW);
        if (securityContext.getOrganizationId().equals(objectOrganizationId) && isViewAdmin) {
            return true;
        }
        return false;
    }

    /**
     * Helper function to check whether an object is owned by the some one in the same org, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is admin in the passed in organization or the user is at least a global admin.
     */
    @Deprecated
    protected boolean isControlAdmin(SecurityContext securityContext, int objectOrganizationId) {
        return isControlAdmin(securityContext, new BaseObjectId(objectOrganizationId));
    }

    /**
     * Helper function to check whether an object is owned by the some one in the same org, or the user is at least global admin.
     * @param securityContext The current security context.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is admin in the passed in organization or the user is at least a global admin.
     */
    protected boolean isControlAdmin(SecurityContext securityContext, BaseObjectId objectOrganizationId) {
        if (securityContext.isAdmin()) {
            return true;
        }

        // Same rule as isViewAdmin but with GENERAL_ADMINISTRATOR_CONTROL, so view rights alone
        // are not enough here.
        boolean isControlAdmin =
            securityContext.getOperations().contains(Operation.GENERAL_ADMINISTRATOR_CONTROL);
        if (securityContext.getOrganizationId().equals(objectOrganizationId) && isControlAdmin) {
            return true;
        }
        return false;
    }

    /**
     * Helper function to check whether an object is owner by the current user.
     * @param securityContext The current security context.
     * @param objectUserId The user id of the object to check.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is the object owner.
     */
    @Deprecated
    protected boolean isOwner(SecurityContext securityContext, int objectUserId, int objectOrganizationId) {
        // Converts both int ids to BaseObjectId before comparing.
        return isOwner(securityContext, new BaseObjectId(objectUserId), new BaseObjectId(objectOrganizationId));
    }

    /**
     * Helper function to check whether an object is owner by the current user.
     * @param securityContext The current security context.
     * @param objectUserId The user id of the object to check.
     * @param objectOrganizationId The organization id of the object to check.
     * @return True if the user is the object owner.
     */
    protected boolean isOwner(SecurityContext securityContext, BaseObjectId objectUserId,
            BaseObjectId objectOrganizationId) {
        // Both ids must match, so a user with the same id in a different organization is not the
        // owner.
        return securityContext.getUserId().equals(objectUserId)
                && securityContext.getOrganizationId().equals(objectOrganizationId);
    }

}
