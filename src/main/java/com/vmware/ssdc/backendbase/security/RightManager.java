package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.Role;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

public interface RightManager {

    /**
     * Creates a custom role and a role for
     * which right privileges to admin can be controlled independently from
     * "Organization Administrator" role.
     * @param type
     * @param roleName
     * @return
     *         new role if does not exist
     */
    @Deprecated
    IRole  addRole(EnumRoleType type, String roleName);
    
     /**
      * Creates a custom role and a role for
      * which right privileges to admin can be controlled independently from
      * "Organization Administrator" role.
      * @param roleSpec
      * @param rights
      * @return
      *         new role if does not exist
      */
     RoleSpec addAppRole(RoleSpec roleSpec,  Collection<EntityRef> rights);

    /**
     * @param orgId
     * @param userId
     */
    List<EntityRef> getOrgGroupUserRights(@NotNull BaseObjectId orgId, @NotNull BaseObjectId userId);

    /**
     * Takes the same role spec and collection of right references as addAppRole.
     */
    void  updateRole(RoleSpec roleSpec, Collection<EntityRef> rights);

    void  deleteRole(@NotNull BaseObjectId roleId);

    Role findRoleById(@NotNull BaseObjectId roleId);

    Role findRoleByName(@NotNull String name);
    
    List<Rights> findAllRights();
    
    List<Rights> findRightsByCategory(@NotNull String category);
    
    List<Rights> findRightsByServiceNamespace(@NotNull String serviceNs);
    
    Map<String, List<Rights>> findRightsGroupedByCategory();
    
    Rights findRightById(@NotNull BaseObjectId rightId);
    
    Rights findRightByName(@NotNull String rightName);
    
    Rights addRight(@NotNull Rights right);

    Set<Rights> findRightsByRole(@NotNull BaseObjectId rightId);
    
    /**
     * Two ways to remove a right, by its id here or by the entity in deleteRight below; callers
     * pick whichever they already hold.
     */
    void deleteRightByRightId(@NotNull BaseObjectId rightId);
    
    void deleteRight(@NotNull Rights right);
    
    Rights updateRight(@NotNull Rights right);

    RightsMapper createRightsMapper();

    /**
     * Delete all rights which are not under any role.
     */
    void clearUnusedRights();
}
