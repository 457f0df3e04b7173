/*
 * Declares storage access for user sessions, keyed by a String session id rather than a
 * BaseObjectId. It reads active sessions per user, optionally within one organization, or paged
 * across organizations. It refreshes a session's time, and deletes sessions by user, by user and
 * organization, or by creation and last-access cut-offs.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.UserSessionModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Date;
import java.util.List;

public interface UserSessionDao extends BaseDao<UserSessionModel, String>  {
      int deleteInvalidSessions(final Date createdOn, final Date lastAccessedOn);
      /**
       * Rows come back as Object arrays, so callers read positional columns whose layout the
       * implementation defines.
       */
      public List<Object[]> getActiveSessionsByOrg(int limit, int offset);

      public List<UserSessionModel> getActiveSessionsByUser(BaseObjectId userId);

      public void deleteByUserIdAndOrgId(BaseObjectId userId, BaseObjectId orgId);

      /**
       * Addresses the session by its String id, the same key type the BaseDao parameter declares.
       */
      int updateSession(final String sid, final Date time);

      void deleteByUserId(BaseObjectId userId);

      List<UserSessionModel> getActiveSessions(BaseObjectId userId);

      List<UserSessionModel> getActiveSessions(BaseObjectId userId, BaseObjectId orgId);
}
