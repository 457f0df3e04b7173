package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.AclItemInfo;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Retrieve the operations authorized for a given object on the current security context, based
 * on the object ACLs.
 */
public interface AclManager {

    /**
     * Retrieve the operations authorized over an object based the ACL entries
     * of the object and the current security context.
     */
    Set<Operation> findAvailableOperationsBasedOnAcl(SecurityContext context, ObjectType objectType, BaseObjectId objectId);

    /**
     * Convert a set of object IDs corresponding to roles contained in the ACL table into
     * the list of operations that the roleId's correspond to.
     */
    Set<Operation> getOperationsForSharingRoles(Set<BaseObjectId> roleIds);

    /**
     * Gets operations associated with an IOrganizationUser.
     */
    List<Operation> getOrganizationUserOperations(IOrganizationUser orgUser, boolean isEntitlementsServiceEnabled);

    /**
     * Gets rights associated with an IOrganizationUser.
     */
    List<EntityRef> getOrganizationUserRights(IOrganizationUser orgUser, boolean isEntitlementsServiceEnabled);

    /**
     * Gets all distinct object IDs for corresponding objectType which are in acl list
     * of a collection of member IDs in an organization.
     */
    Collection<BaseObjectId> findAclByObjectTypeAndOrgMembers(ObjectType objectType, List<BaseObjectId> memberIds);

    /**
     * Get the ACL entries for one object.
     */
    public List<AclItemInfo> findAclByObject(ObjectType objectType, BaseObjectId objectId);


    /**
     * Replace the ACL LIST for one object with a list of updated entries.
     */
    boolean updateAcl(ObjectType objectType, BaseObjectId objectId, List<AclItemInfo> newAcl);

    /**
     * Gets the count of the ACL entry for a single object.
     */
    int getAclCountByObject(ObjectType objectType, BaseObjectId objectId);

}
