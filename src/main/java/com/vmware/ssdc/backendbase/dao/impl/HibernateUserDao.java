/*
 * Queries users and admin-related views through Hibernate criteria and HQL. It covers lookups by
 * source and name, admin checks and counts from the admin views, per-org object totals, and the
 * users who own vApps in an org VDC. Lookups that expect one row use uniqueResult, so they return
 * null when nothing matches. The insert, update and delete overrides throw
 * NotImplementedException, so user rows are not written through this class.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.UserDao;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.util.NotImplementedException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.view.AdminUserGroupView;
import com.vmware.vcloud.common.model.view.AdminUsersView;
import com.vmware.vcloud.common.model.view.UserObjectsView;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateUserDao extends AbstractHibernateDao<User, BaseObjectId> implements UserDao
{
   protected Class<User> getModelClass() {
      return User.class;
   }
   
   @Override
   public User findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource) {
      Criteria criteria = getConversation().createCriteria(getModelClass());
      criteria.add(Restrictions.eq("sourceId", sourceId));
      criteria.add(Restrictions.eq("nameInSource", nameInSource));
      // uniqueResult throws if more than one user has the same source and name in source.
      return (User) criteria.uniqueResult();
   }
   
   @Override
   public User findUserByUserNameAndSource(BaseObjectId sourceId, String userName) {
      Criteria criteria = getConversation().createCriteria(getModelClass());
      criteria.add(Restrictions.eq("sourceId", sourceId));
      // The user name match ignores case, so "Admin" and "admin" find the same user.
      criteria.add(Restrictions.eq("username", userName).ignoreCase());
      return (User) criteria.uniqueResult();
   }
   
   /**
    * Counts the rows for this user in the admin users view to find out whether the user is an admin.
    * 
    * @param userId
    */
   @Override
   public boolean isAdminUser(BaseObjectId userId)
   {
       Criteria criteria = getConversation().createCriteria(AdminUsersView.class);
       criteria.add(Restrictions.eq("userId", userId));
       criteria.setProjection(Projections.rowCount());
       Integer result = (Integer) criteria.uniqueResult();
       // A count of 1 or more returns true, and 0 returns false.
       return (result.intValue() > 0) ? true : false;
   }

   @SuppressWarnings("unchecked")
   public List<User> getAllUsersUsingOrgVdc(BaseObjectId orgVdcId, BaseObjectId sysUserId)
   {
      StringBuilder sb = new StringBuilder();
      // distinct keeps each user once even when that user owns several vApps in the VDC.
      sb.append("select distinct u ");
      sb.append("from User u, VAppModel vmodel ");
      sb.append("where vmodel.orgVdc.id = :orgVdcId ");
      sb.append("and vmodel.userId = u.userId");

      // With a null sysUserId no user is excluded. Otherwise vApps owned by that id are ignored.
      if (sysUserId != null) {
         sb.append(" and vmodel.userId != :sysUserId");
      }

      Query query = createQuery(sb.toString());
      query.setParameter("orgVdcId", orgVdcId);
      if (sysUserId != null) {
         query.setParameter("sysUserId", sysUserId);
      }

      return query.list();
   }

   /**
    *     
    * @param memberType - whether it is User or Group
    * @param memberId - Id of the member
    */
   public int getAdminMemberCount(EnumMemberType memberType, BaseObjectId memberId)
   {
      // Group members are compared on id.groupId, and any other member type uses id.userId.
      String colName = (memberType == EnumMemberType.Group)? "id.groupId" : "id.userId";

      Criteria criteria = createCriteria(AdminUserGroupView.class);
      // The restriction is not-equal, so the count covers the view rows whose member id differs
      // from memberId.
      criteria.add(Restrictions.ne(colName, memberId));
      criteria.setProjection(Projections.rowCount());

      return ((Integer) criteria.uniqueResult()).intValue();
   }

   public long getNumberOfUserObjects(BaseObjectId orgId)
   {
      Criteria criteria = createCriteria(UserObjectsView.class);
      criteria.add(Restrictions.eq("id.orgId", orgId));
      criteria.setProjection(Projections.sum("id.numObj"));

      // the sum is null when there are no matching rows
      Object num = criteria.uniqueResult();
      // The sum is read as an Integer and widened to the long return type.
      return (num == null) ? 0 : ((Integer) num).intValue();
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<User> searchUsersBySourceUsername(BaseObjectId sourceId, String usernameSearchString)
   {
      Criteria criteria = createCriteria();
      criteria.add(Restrictions.eq("sourceId", sourceId));
      // MatchMode.START makes this a prefix match, so "adm" finds both "admin" and
      // "administrator".
      criteria.add(Restrictions.like("username", usernameSearchString, MatchMode.START));
      List<User> users = criteria.list();

      return users;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<User> getAllUsers(BaseObjectId sourceId)
   {
      Criteria criteria = getConversation().createCriteria(User.class);
      criteria.add(Restrictions.eq("sourceId", sourceId));
      List<User> users = criteria.list();

      return users;
   }
   
   @Override
   public User getUserByOrg(BaseObjectId userId, BaseObjectId orgId) {
      Criteria criteria = createCriteria();
      criteria.add(Restrictions.eq("userId", userId));
      // Both ids must match, so a user that belongs to another org yields null.
      criteria.add(Restrictions.eq("orgId", orgId));
      return (User) criteria.uniqueResult();
   }

   @Override
   public void deleteById(BaseObjectId id) {
      throw new NotImplementedException();
   }

   @Override
   public BaseObjectId insert(User object) {
      throw new NotImplementedException();
   }

   @Override
   public void update(Collection<User> objects) {
      throw new NotImplementedException();
   }

   @Override
   public void update(User object) {
      throw new NotImplementedException();
   }

   @Override
   public void insertOrUpdate(User object) {
      throw new NotImplementedException();
   }

   @Override
   public int deleteAll() {
      throw new NotImplementedException();
   }

   @Override
   public void delete(User user) {
      throw new NotImplementedException();
   }

}
