/*
 * Declares storage access for roles, read as Role entities or through IRole by name, id or
 * EnumRoleType. Helpers list admin or non-admin role ids and fetch the system administrator role.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface RoleDao extends BaseDao<Role, BaseObjectId> {
   @Deprecated
   public Role get(BaseObjectId id);

   @Deprecated
   public void deleteById(BaseObjectId id);

   public Role findRoleByName(String name);

   public List<Role> getRoles(EnumRoleType roleType);

   public List<Role> getNonAdminAppRoles();

   public Role findRoleById(BaseObjectId id);

   public IRole getRole(BaseObjectId id);

   public List<BaseObjectId> getNonAdminRoleIds();

   /**
    * The includeSysAdmin flag is decided per call, so one method serves callers that want the
    * system administrator role among the ids and callers that do not.
    */
   public List<BaseObjectId> getAdminRoleIds(boolean includeSysAdmin);

   public Role getSysAdminRole();
}
