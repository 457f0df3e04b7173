/*
 * Declares storage access for users. A user is found by source id plus a name in that source or a
 * username, listed per source, checked for admin status, or read by user id within an
 * organization.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface UserDao extends BaseDao<User, BaseObjectId> {
   boolean isAdminUser(BaseObjectId id);

   public List<User> getAllUsers(BaseObjectId sourceId);

   public User findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource);

   /**
    * Returns a list rather than one User, so a username search can match several users in a
    * source.
    */
   public List<User> searchUsersBySourceUsername(BaseObjectId sourceId, String username);

   public User findUserByUserNameAndSource(BaseObjectId  sourceId, String userName);
   @Deprecated
   public User get(BaseObjectId id);

   public User getUserByOrg(BaseObjectId userId, BaseObjectId orgId);
}
