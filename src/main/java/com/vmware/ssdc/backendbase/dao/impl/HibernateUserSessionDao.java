/*
 * Maintains user session rows through Hibernate. It updates the last access time, purges expired
 * sessions, lists sessions by user or org, and deletes a user's sessions. The update and delete
 * statements are HQL strings built once from the model's simple class name, while reads use
 * criteria on the same model. The timeouts passed to getActiveSessionsByOrg are in minutes and are
 * turned into cutoff dates counted back from the current time.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.UserSessionDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.UserSessionModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateUserSessionDao
   extends AbstractHibernateDao<UserSessionModel, String>
   implements UserSessionDao
{
   private static final String UPDATE_SESSION_QUERY = "update "
   + UserSessionModel.class.getSimpleName()
   + " set date_last_accessed = :lastAccess where session_id = :sessionId";

   /**
    * A session is deleted when it was created before startDate or last accessed before
    * lastAccessDate; either condition alone is enough.
    */
   private static final String DELETE_INVALID_SESSIONS_QUERY = new StringBuilder().append("delete from ")
   .append(UserSessionModel.class.getSimpleName())
   .append(" where createTime < :startDate or ")
   .append(" lastAccessTime < :lastAccessDate").toString();

   /**
    * A row is deleted only when both the user id and the login org id match.
    */
   private static final String DELETE_BY_USER_OR_ORG_QUERY = "delete from "
   + UserSessionModel.class.getSimpleName()
   + " where userId = :userId and loginOrgId = :loginOrgId";

   private static final String DELETE_BY_USER = "delete from "
   + UserSessionModel.class.getSimpleName()
   + " where userId = :userId";

   protected Class<UserSessionModel> getModelClass() {
      return UserSessionModel.class;
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.dao.UserSessionDao#updateSession(java.lang.String, java.util.Date)
    */
   @Override
   public int updateSession(String sessionId, Date lastAccess) {
      Query query = createQuery(UPDATE_SESSION_QUERY);
      query.setTimestamp("lastAccess", lastAccess);
      // The session id is bound as the bytes of the string in the platform default charset, so the
      // column is compared as binary.
      query.setBinary("sessionId", sessionId.getBytes());
      return query.executeUpdate();
   }

   @Override
   public int deleteInvalidSessions(Date startDate, Date lastAccessDate)
   {
      Query query = createQuery(DELETE_INVALID_SESSIONS_QUERY);
      query.setTimestamp("startDate", startDate);
      query.setTimestamp("lastAccessDate", lastAccessDate);
      return query.executeUpdate();
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<UserSessionModel> getActiveSessionsByUser(BaseObjectId userId)
   {
      Criteria c = createCriteria();
      c.setProjection(Projections.projectionList().add(Projections.property("userId")))
      .add(Restrictions.eq("userId", userId));
      List<UserSessionModel> list = c.list();
      return list;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<Object[]> getActiveSessionsByOrg(int sessionTimeout, int absoluteTimeout)
   {
      Criteria c = createCriteria();
      // Each result row is an Object[] holding a loginOrgId and the number of its sessions with a
      // non-null userId. Count skips null values.
      c.setProjection(Projections.projectionList().add(Projections.groupProperty("loginOrgId"))
            .add(Projections.count("userId")));
      Date now = new Date();
      // With absoluteTimeout 480, a session counts only if it was created within the last 480
      // minutes. In the same way, sessionTimeout 30 requires an access within the last 30 minutes.
      c.add(Restrictions.ge("createTime", DateUtils.addMinutes(now, absoluteTimeout * (-1))));
      c.add(Restrictions.ge("lastAccessTime", DateUtils.addMinutes(now, sessionTimeout * (-1))));

      List<Object[]> list = c.list();
      return list;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<UserSessionModel> getActiveSessions(BaseObjectId userId)
   {
      Criteria c = createCriteria();
      // No time restriction is applied, so expired sessions still in the table are returned too.
      c.add(Restrictions.eq("userId", userId));
      List<UserSessionModel> list = c.list();
      return list;
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<UserSessionModel> getActiveSessions(BaseObjectId userId, BaseObjectId orgId)
   {
      Criteria c = createCriteria();
      c.add(Restrictions.eq("userId", userId));
      c.add(Restrictions.eq("loginOrgId", orgId));
      List<UserSessionModel> list = c.list();
      return list;
   }

   @Override
   public void deleteByUserId(BaseObjectId userId)
   {
      Query query = createQuery(DELETE_BY_USER);
      query.setParameter("userId", userId);
      // The number of deleted rows is not returned to the caller.
      query.executeUpdate();
   }

   @Override
   public void deleteByUserIdAndOrgId(BaseObjectId userId, BaseObjectId orgId)
   {
      Query query = createQuery(DELETE_BY_USER_OR_ORG_QUERY);
      query.setParameter("userId", userId);
      query.setParameter("loginOrgId", orgId);
      query.executeUpdate();
   }
}
