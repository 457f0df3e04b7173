/*
 * Restricts operation filtering for a type to system administrators: admins get the parent's
 * context-based result, and everyone else gets an empty set.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.SecurityContext;

/* Abstract filter that prohibits all operations on objects for non-admin users.
 *
 * This filter is useful for object types that are administrator only. We limit
 * their operations on the api level and don't have to implement the logic in
 * many places.
 */
public abstract class AbstractAdminOnlyOperationsFilter<T> extends AbstractOperationsFilter<T>
{
    public AbstractAdminOnlyOperationsFilter()
    {
        super();
    }

    @Override
    public OperationSet filterAuthorized(T data, SecurityContext securityContext)
    {
        // Because filterAllOperations calls filterAuthorized, non-admins also get an empty set
        // from it.
        if (securityContext.isAdmin())
        {
            return super.filterAuthorized(data, securityContext);
        }
        else
        {
            return new OperationSet();
        }
    }
}
