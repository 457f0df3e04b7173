package com.vmware.vcloud.backendbase.identity;

import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.User;

import java.util.List;
import java.util.Set;

/**
 * Looks up and stores users and groups across identity provider types. User and Group are the
 * views that do not depend on the type. IntegratedUserModel, FederatedUserModel and
 * FederatedGroupModel are the per-type records behind them.
 */
public interface IdentityService {

   /**
    * Finds a User entity by id
    *
    * @param userId entity's id
    * @return User instance
    */
   User getUser(BaseObjectId userId);

   /**
    * Finds an IntegratedUserModel entity by id
    *
    * @param userId entity's id
    * @return IntegratedUserModel instance
    */
   IntegratedUserModel getIntegratedUser(BaseObjectId userId);

   /**
    * Finds a FederatedUserModel entity by id
    *
    * @param providerId entity's provider id
    * @param userId entity's name id
    * @return FederatedUserModel instance
    */
   FederatedUserModel getFederatedUser(BaseObjectId providerId, String userId);

   /**
    * Finds a FederatedGroupModel entity by id
    *
    * @param providerId entity's provider id
    * @param groupId entity's name id
    * @return FederatedGroupModel instance
    */
   FederatedGroupModel getFederatedGroup(BaseObjectId providerId, String groupId);

   /**
    * Finds set of FederatedGroupModel entities.
    *
    * @param providerId entity's provider id
    * @param groupIdList the group ids to look up
    * @return FederatedGroupModels: all matching the group id's provided
    */
   Set<FederatedGroupModel> getFederatedGroups(BaseObjectId providerId, List<String> groupIdList);

   /**
    * Finds Users by the list of identifiers
    *
    * @param userIdList list of user ids
    * @return Users: all matching the user id's provided
    */
   List<User> getUsers(List<BaseObjectId> userIdList);

   /**
    * Persists an instance of IntegratedUserModel
    *
    * @param user the instance to be persisted
    */
   void updateUser(IntegratedUserModel user);

   /**
    * Persists an instance of FederatedUserModel
    *
    * @param user the instance to be persisted
    */
   void updateUser(FederatedUserModel user);

   /**
    * Deletes a User entity of any provider type by id
    *
    * @param userId entity's id
    * @param type provider type
    */
   void deleteUser(BaseObjectId userId, IdentityProviderType type);
   
   /**
    * Persists a new instance of IntegratedUserModel
    *
    * @param user instance
    * @return new instance's id
    */
   BaseObjectId insertUser(IntegratedUserModel user);

   /**
    * Persists a new instance of User
    *
    * @param user instance
    * @return new instance's id
    */
   BaseObjectId insertUser(UserSpec user);
   
   /**
    * Persists a new instance of Group
    *
    * @param spec instance
    * @return new instance's id
    */
   BaseObjectId insertGroup(GroupSpec spec);

   /**
    * Finds an User instance by its source and name in source
    *
    * @param sourceId identity provider id
    * @param nameInSource User name in source
    * @return an instance with such name
    */
   User findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource);
   
   /**
    * Finds an IntegratedUserModel instance by its source and name in source
    *
    * @param sourceId identity provider id
    * @param nameInSource IntegratedUserModel name in source
    * @return an instance with such name
    */
   IntegratedUserModel findIntegratedUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource);
   
   /**
    * Retrieves all users that use the requested vdc.
    *
    * @param orgVdcId the vdc id
    * @param sysUserId the system user id
    * @return List of User entities
    */
   public List<User> getAllUsersUsingOrgVdc(BaseObjectId orgVdcId, BaseObjectId sysUserId);
   
   /**
    * Look up the Group Model entity for the Org Group represented by
    * the supplied id. 
    *
    * @param id the org group id
    * @return the group instance
    */
   @Deprecated
   Group getGroup(BaseObjectId id);
   
   /**
    * Retrieve a group spec for the supplied orgMemberId
    *
    * @param orgMemberId the id of the group in the organization
    * @return the group spec
    */
   GroupSpec getGroupSpec(BaseObjectId orgMemberId);
   
   /**
    * Look up the Group Model entities Ids for the user with the
    * given Id.
    *
    * @param userId the user id
    */
   List<BaseObjectId> getGroupsByUserId(BaseObjectId userId);
   
   /**
    * Retrieve the list of group specs for a user (the user groups accounts)
    * within the given organization.
    *
    * @param userId the user id
    * @param orgId the organization id
    * @return the group specs
    */
   List<GroupSpec> getGroupSpecsByUserId(BaseObjectId userId, BaseObjectId orgId);
   
   /**
    * Retrieve the list of group specs for organization (Lookup the group assignment for a given organization)
    *
    * @param orgId the org id
    * @return the group specs
    */
   List<GroupSpec> getGroupSpecsByOrgId(BaseObjectId orgId);

   /**
    * Finds a group by its name in source
    *
    * @param sourceId identity provider id
    * @param nameInSource group name in source
    * @return a group with this name
    */
   Group findGroupByNameInSource(BaseObjectId sourceId, String nameInSource);
   
   /**
    * Persists a Group instance
    *
    * @param grp instance to update
    */
   void updateGroup(Group grp);
   
   /**
    * Deletes a Group entity by id
    *
    * @param groupId entity's id
    * @param type provider type
    */
   void deleteGroup(BaseObjectId groupId, IdentityProviderType type);
   
   /**
    * Updates a user with the given password
    *
    * @param userId id of the user. Possible only for Integrated users
    * @param password the new password
    */
   void setPassword(BaseObjectId userId, String password);

   /**
    * Finds the users IDs assigned to a given group.
    *
    * @param groupId the group id
    */
   List<BaseObjectId> getUsersForGroup(BaseObjectId groupId);

   /**
    * Retrieve a list of users for a provider that have a username (or substring) value matching searchString
    *
    * @param providerId id of the provider to search in
    * @param searchString The String to search for
    * @return List of Users with matching usernames
    */
   List<User> getUsersByUserName(BaseObjectId providerId, String searchString);
}
