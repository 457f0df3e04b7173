/*
 * Declares storage access for Group entities keyed by BaseObjectId. A group is addressed by a
 * source id plus a name, by its own id, or through an organization. The organization queries
 * return OrganizationGroupView projections instead of Group. The interface also lists a group's
 * member users and offers a bulk delete of unreferenced system LDAP groups whose signature returns
 * a list of Group.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.view.OrganizationGroupView;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface GroupDao extends BaseDao<Group, BaseObjectId> {
   @Deprecated
   public Group findGroupByName(String groupName);

   public List<Group> getAllGroups();

   public List<Group> findGroupsBySourceId(BaseObjectId sourceId);

   public Group getGroup(BaseObjectId sourceId, String groupName);

   public boolean groupExists(BaseObjectId sourceId, String groupName);

   public List<Group> getGroups(BaseObjectId sourceId, List<String> groupNames);

   public List<Group> deleteUnreferencedSystemLdapGroups();

   @Deprecated
   public Group get(BaseObjectId id);

   public List<IntegratedUserModel> getUsers(BaseObjectId groupId);

   public OrganizationGroupView getOrganizationGroup(BaseObjectId groupId);

   /**
    * Takes a list of group ids together with one orgId, so every id in a call is paired with the
    * same organization.
    */
   List<OrganizationGroupView> getOrganizationGroups(List<BaseObjectId> groupIds, BaseObjectId orgId);

   List<OrganizationGroupView> getGroupsByOrgId(BaseObjectId orgId);

   public void deleteGroup(BaseObjectId groupId);
}
