/*
 * Reads Role records through Hibernate criteria and HQL, looking them up by name, id or role type,
 * and derives lists of admin and non-admin role ids. Most listing methods go through
 * findRolesByRoleType, which either matches a type exactly or returns that type and every higher
 * one. getNonAdminAppRoles and getNonAdminRoleIds build on it with the system admin role left out.
 * getAdminRoleIds instead selects roles by the general administrator right, and getRole wraps a
 * loaded model in a CRole.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.CRole;
import com.vmware.ssdc.backendbase.dao.RoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumRoleType;
import com.vmware.ssdc.backendbase.interfaces.IRole;
import com.vmware.ssdc.backendbase.security.Right;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateRoleDao extends AbstractHibernateDao<Role, BaseObjectId> implements RoleDao
{
   protected Class<Role> getModelClass() {
      return Role.class;
   }
   
   @Override
   public Role findRoleByName(String name) {
      return findUniqueByCriteria("name", name);
   }

   @SuppressWarnings("unchecked")
   public List<Role> findRolesByRoleType(
      EnumRoleType appRole,
      boolean includeRootUser)
   {
      // Sharing roles are matched exactly. Every other type returns roles whose roleType value is
      // equal or higher, sorted by that value ascending, so the lowest type comes first.
      if (appRole.equals(EnumRoleType.SharingRole)) {
         return findListByCriteria("roleType", appRole.getValue());
      }
      else {
         Criteria criteria = createCriteria(getModelClass());
         criteria.add(Restrictions.ge("roleType", appRole.getValue()));
         criteria.addOrder(Order.asc("roleType"));
         if (!includeRootUser) {
            // Leaves out the role whose id is Constants.ADMIN_ROLE_ID when the caller does not ask
            // to include it.
            criteria.add(Restrictions.not(Restrictions.eq("roleId", Constants.ADMIN_ROLE_ID)));
         }
         List<Role> roles = criteria.list();

         return roles;
      }
   }

   @Override
   public Role findRoleById(BaseObjectId roleId) {
      return findUniqueByCriteria("roleId", roleId);
   }

   @Override
   public List<Role> getRoles(EnumRoleType roleType)
   {
      return findRolesByRoleType(roleType, true);
   }

   @Override
   public List<Role> getNonAdminAppRoles() {
      return findRolesByRoleType(EnumRoleType.AppRole, false);
   }

   @Override
   public IRole getRole(BaseObjectId roleId) {
      CRole role = new CRole();
      Role roleModel = get((Serializable) roleId);
      // An unknown id yields null rather than an empty CRole.
      if (roleModel == null) {
         return null;
      }
      role.setModelObject(roleModel);
      return role;
   }

   @Override
   public List<BaseObjectId> getNonAdminRoleIds()
   {
       List<Role> roles = getNonAdminAppRoles();
       List<BaseObjectId> roleIds = new ArrayList<BaseObjectId>();

       for (Role role : roles) {
          roleIds.add(role.getRoleId());
       }
       return roleIds;
   }
   /**
    * Returns the ids of roles that hold the general administrator right.
    *
    * @param includeSystemAdmin true if Sys Admin role should be included in the result
    */
   @Override
   public List<BaseObjectId> getAdminRoleIds(boolean includeSystemAdmin)
   {
      StringBuilder sb = new StringBuilder();

      sb.append("select role.roleId from Role role ");
      // A role qualifies when at least one of its rights has the general administrator right id.
      sb.append("where exists (select r from role.rightses r ");
      sb.append(" where r.rightId = :adminRight) ");
      if (!includeSystemAdmin) {
         sb.append("and role.roleId <> :systemAdminRoleId ");
      }

      Query query = createQuery(sb.toString());
      query.setParameter("adminRight", Right.GENERAL_ADMINISTRATOR_CONTROL.getValue());
      // Binds systemAdminRoleId only when its clause was appended, so the bound parameters always
      // match the named parameters in the query string.
      if (!includeSystemAdmin) {
         query.setParameter("systemAdminRoleId", Constants.ADMIN_ROLE_ID);
      }

      @SuppressWarnings({"unchecked", "rawtypes"})
      List<BaseObjectId> list = query.list();

      return list;
   }

   @Override
   public Role getSysAdminRole() {
      // Looks up by the identifier property and returns null when no such role is stored.
      return (Role) createCriteria(Role.class)
            .add(Restrictions.idEq(Constants.ADMIN_ROLE_ID))
            .uniqueResult();
   }
}
