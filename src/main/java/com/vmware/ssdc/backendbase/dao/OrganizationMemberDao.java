/*
 * Declares storage access for organization members, the links between an organization and a user
 * or group, keyed by BaseObjectId. A member is found by organization plus member type and member
 * id or name, or by its own org-member id. List queries narrow by source, member type, role or
 * right. The interface also has bulk writes for sync flags, stranded status and user or group
 * names, per-source count queries, and a reset of locked-out users grouped by key.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.Role;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OrganizationMemberDao extends BaseDao<OrganizationMember, BaseObjectId> {
   /**
    * The member type is a raw int here, whereas getOrganizationMember takes EnumMemberType, so a
    * caller holding the enum must pass its int form.
    */
   public OrganizationMember getByOrganizationTypeName(BaseObjectId organizationId, int memberType, String memberName);

   public OrganizationMember getOrganizationMember(BaseObjectId organizationId, EnumMemberType type,
           BaseObjectId memberId);

   /**
    * Gets the organization Group member with the given orgId and groupId.
    *
    * @param organizationId  The organization identifier
    * @param groupId         The group identifier
    * @return                The org group member
    */
   public OrganizationMember getOrganizationGroup(BaseObjectId organizationId, BaseObjectId groupId);

   /**
    * Gets the organization user member with the given orgId and userId
    * identifier.
    *
    * @param organizationId  The organization identifier
    * @param userId          The user identifier
    * @return                The org user member
    */
   public OrganizationMember getOrganizationUser(BaseObjectId organizationId, BaseObjectId userId);

   /**
    * Groups are matched by source id plus names, so the same name under two sources is told apart
    * by sourceId.
    */
   public List<OrganizationMember> getOrganizationGroups(BaseObjectId organizationId, BaseObjectId sourceId, List<String> groupNames);

   public List<IOrganizationMember> findOrgMembersByOrgId(BaseObjectId orgId);

   public OrganizationMember findOrgMember(BaseObjectId orgMemberId);

   public List<OrganizationMember> findOrgMembers(List<BaseObjectId> orgMemberIds);

   public List<BaseObjectId> getOrgUserIds(BaseObjectId orgId, BaseObjectId sourceId, List<BaseObjectId> userIds);

   public List<IOrganizationMember> findOrgMembersByOrgIdWithADefinedRole(BaseObjectId orgId);

   /**
    * The type is a boxed Integer, so unlike the int in getByOrganizationTypeName a caller can pass
    * null; the signature does not say how null is handled.
    */
   public List<IOrganizationMember> findOrgMemberByOrgAndMemberType(BaseObjectId orgId, Integer type);

   public List<IOrganizationMember> findOrgMemberByOrgAndMemberTypeAndDefinedRole(BaseObjectId orgId, Integer type);

   public List<IOrganizationMember> findOrgMembersByMemberTypeAndMemberId(EnumMemberType type, BaseObjectId memberId);

   /**
    * The result is a Map, so it holds at most one member per BaseObjectId key, even when memberIds
    * repeats an id.
    */
   public Map<BaseObjectId, OrganizationMember> findOrganizationOrgMembersByMemberIds(List<BaseObjectId> memberIds);

   public List<IOrganizationMember> getOrganizationMembersByOrgMemberIds(Collection<BaseObjectId> orgMemberIds);

   public IOrganizationMember getOrganizationMemberByOrgMemberId(BaseObjectId orgMemberId);

   /**
    * Both per-source counts return long and take an organization id and a source id together.
    */
   public long getOrgUsersCountBySource(BaseObjectId orgId, BaseObjectId sourceId);

   public long getOrgGroupsCountBySource(BaseObjectId orgId, BaseObjectId sourceId);

   public List<OrganizationMember> getAllOrgGroups(BaseObjectId orgId);

   public List<OrganizationMember> getAllOrgUsers(BaseObjectId orgId);

   /**
    * getOrganizationUser and getOrganizationGroup are each overloaded to take either an id or a
    * name, and every form is scoped to one organization id.
    */
   public OrganizationMember getOrganizationUser(BaseObjectId orgId, String userName);

   List<OrganizationMember> getOrgUsers(BaseObjectId orgId, Collection<BaseObjectId> userId);

   OrganizationMember getOrganizationGroup(BaseObjectId organizationId, String groupName);

   /**
    * The org-scoped overload narrows the change to orgId; the overload at the next but one
    * signature has no organization argument to narrow by. Both return an int.
    */
   public int updateOrgUserIsSync(BaseObjectId orgId, Collection<BaseObjectId> userId, boolean isSync);

   public int updateOrgGroupIsSync(Collection<BaseObjectId> groupId, boolean isSync);

   public int updateOrgUserIsSync(Collection<BaseObjectId> userId, boolean isSync);
   List<OrganizationMember> getAllOrgUsersWithoutRole(BaseObjectId orgId);

   /**
    * Takes the source id together with the ids to remove and returns nothing, so the caller gets
    * no count back.
    */
   void updateStandedStatus(BaseObjectId sourceId, Collection<BaseObjectId> idsToRemove);

   BaseObjectId getMemberIdByOrgMemberId(BaseObjectId orgMemberId);

   public long getEnabledLocalUsersCount(BaseObjectId orgId, Role role);

   @Deprecated
   public int makeNextVAppSeqNum(BaseObjectId orgId, BaseObjectId vAppId);

   public List<OrganizationMember> getOrganizationGroups(BaseObjectId organizationId, List<BaseObjectId> groupIds);

   public int updateOrgUsernames(IntegratedUserModel user);

   public int updateOrgGroupNames(Group group);

   @Deprecated
   public OrganizationMember get(BaseObjectId id);

   /**
    * rightId is a boxed Integer, not a BaseObjectId like the Rights ids in RightsDao.
    */
   public List<IOrganizationMember> findOrgMembersByOrgIdHavingRight(BaseObjectId orgId, Integer rightId);

   /**
    * The returned members come grouped in lists under BaseObjectId keys.
    */
   public Map<BaseObjectId, List<OrganizationMember>> resetAllLockoutOrgUsers();

   /**
    * One boolean covers the whole collection, so members that need different values must go
    * through separate calls.
    */
   void setOrgUsersStranded(Collection<OrganizationMember> stranded, boolean isStrading);

   List<OrganizationMember> getPossibleStrandedUsersList(BaseObjectId id);

   List<OrganizationMember> getUnstrandableUsersList(BaseObjectId orgId);

   /**
    * This query and findAllValidOrganizationUsers each have an overload without orgId, which has
    * no organization argument to restrict the result.
    */
   List<OrganizationMember> findValidOrganizationUserByRoleId(BaseObjectId orgId, List<BaseObjectId> roleIds);

   List<OrganizationMember> findValidOrganizationUserByRoleId(List<BaseObjectId> roleIds);

   List<OrganizationMember> findAllValidOrganizationUsers(BaseObjectId orgId);

   List<OrganizationMember> findAllValidOrganizationUsers();
}
