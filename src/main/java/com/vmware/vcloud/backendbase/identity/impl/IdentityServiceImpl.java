/*
 * Implements the identity service by checking arguments and handing each call to one of five DAOs,
 * picked by the kind of user or group: integrated (local) or SAML federated. Reads by id go to the
 * generic user DAO or the type-specific DAOs, while inserts and deletes switch on
 * IdentityProviderType and reject any type other than INTEGRATED or SAML. SAML inserts first ask
 * IdentityProviderService for the organization's SAML provider and stamp its id on the new
 * federated record. Group lookups by organization return OrganizationGroupView rows, which a
 * private converter turns into GroupSpec objects carrying entity refs for the group, its role and
 * its org.
 */
package com.vmware.vcloud.backendbase.identity.impl;

import com.vmware.ssdc.backendbase.dao.FederatedGroupDao;
import com.vmware.ssdc.backendbase.dao.FederatedUserDao;
import com.vmware.ssdc.backendbase.dao.GroupDao;
import com.vmware.ssdc.backendbase.dao.IntegratedUserDao;
import com.vmware.ssdc.backendbase.dao.UserDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.usermanagement.ExternalPasswordChangeException;
import com.vmware.ssdc.util.DateUtil;
import com.vmware.ssdc.util.NotImplementedException;
import com.vmware.ssdc.util.crypto.Crypto;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.backendbase.identity.IdentityService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.model.view.OrganizationGroupView;
import com.vmware.vcloud.common.model.view.OrganizationGroupViewId;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public class IdentityServiceImpl implements IdentityService {

   private static final Logger log = LoggerHelper.getLogger(IdentityServiceImpl.class.getName());
   private UserDao userDao;
   private IntegratedUserDao integratedUserDao;
   private GroupDao groupDao;
   private FederatedUserDao federatedUserDao;
   private FederatedGroupDao federatedGroupDao;
   private IdentityProviderService identityProviderService;
   
   @Required
   public void setUserDao(UserDao userDao) {
      this.userDao = userDao;
   }
   
   @Required
   public void setIntegratedUserDao(IntegratedUserDao integratedUserDao) {
      this.integratedUserDao = integratedUserDao;
   }
   
   @Required
   public void setFederatedUserDao(FederatedUserDao federatedUserDao) {
      this.federatedUserDao = federatedUserDao;
   }
   
   @Required
   public void setFederatedGroupDao(FederatedGroupDao federatedGroupDao) {
      this.federatedGroupDao = federatedGroupDao;
   }
   
   @Required
   public void setGroupDao(GroupDao groupDao) {
      this.groupDao = groupDao;
   }
   
   @Required
   public void setIdentityProviderService(IdentityProviderService identityProviderService) {
      this.identityProviderService = identityProviderService;
   }

   /** 
    * {@inheritDoc}
    */
   @Override
   public User getUser(BaseObjectId userId) {
      if (userId == null) {
         throw new IllegalArgumentException("userId");
      }
      
      return userDao.get(userId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public IntegratedUserModel getIntegratedUser(BaseObjectId userId) {
      if (userId == null) {
         throw new IllegalArgumentException("userId");
      }
      
      return integratedUserDao.get(userId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public FederatedUserModel getFederatedUser(BaseObjectId providerId, String userId) {
      if (providerId == null) {
         throw new IllegalArgumentException("providerId");
      }
      
      if (userId == null) {
         throw new IllegalArgumentException("userId");
      }
      
      return federatedUserDao.getByProviderAndUser(providerId, userId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public FederatedGroupModel getFederatedGroup(BaseObjectId providerId, String groupId) {
      if (providerId == null) {
         throw new IllegalArgumentException("providerId");
      }
      
      if (groupId == null) {
         throw new IllegalArgumentException("groupId");
      }
      
      return federatedGroupDao.getByProviderAndGroup(providerId, groupId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public Set<FederatedGroupModel> getFederatedGroups(BaseObjectId providerId, List<String> groupIdList) {
      if (providerId == null) {
         throw new IllegalArgumentException("providerId");
      }
      
      // groupIdList is passed on without a null check, so how a null or empty list is handled is
      // left to federatedGroupDao.
      return federatedGroupDao.getByProviderAndGroupIds(providerId, groupIdList);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void updateUser(IntegratedUserModel user) {
      if (user == null) {
         throw new IllegalArgumentException("user");
      }
      
      integratedUserDao.update(user);
      // Only after the integrated DAO has written does this build the user's id from its entity
      // ref, load that User through userDao and pass it to evict, so userDao does not keep the
      // User object it held before the update.
      userDao.evict(userDao.load(BaseObjectId.from(user.createEntityRef())));
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void updateUser(FederatedUserModel user) {
      if (user == null) {
         throw new IllegalArgumentException("user");
      }
      
      federatedUserDao.update(user);
      // The same write-then-evict order as the integrated overload, here after federatedUserDao
      // has stored the change.
      userDao.evict(userDao.load(BaseObjectId.from(user.createEntityRef())));
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public List<User> getUsers(List<BaseObjectId> userIdList) {
      if (userIdList == null) {
         throw new IllegalArgumentException("userIdList");
      }
      
      return userDao.get(userIdList);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void deleteUser(BaseObjectId userId, IdentityProviderType type) {
      // The provider type picks the DAO that owns the row: INTEGRATED users go to
      // integratedUserDao, SAML users go to federatedUserDao, and any other type is rejected.
      switch (type) {
         case INTEGRATED:
            integratedUserDao.deleteById(userId);
            break;
         case SAML:
            federatedUserDao.deleteById(userId);
            break;
         default:
            throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"", type));
      }
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public BaseObjectId insertUser(IntegratedUserModel user) {
      if (user == null) {
         throw new IllegalArgumentException("user");
      }
      
      // The DAO's insert result is cast to BaseObjectId, so it must return the generated id in
      // that type.
      return (BaseObjectId) integratedUserDao.insert(user);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public BaseObjectId insertUser(UserSpec user) {
      if (user == null) {
         throw new IllegalArgumentException("user");
      }
      BaseObjectId orgId = BaseObjectId.from(user.getOrgEntityRef());
      BaseObjectId userId = null;
      // Only SAML users can be created from a spec. INTEGRATED throws NotImplementedException, and
      // other types are rejected with IllegalArgumentException.
      switch (user.getProviderType()) {
      case INTEGRATED:
         throw new NotImplementedException();
      case SAML:
         IdentityProvider idp = identityProviderService.getIdentityProvider(orgId, IdentityProviderType.SAML);
         // With no SAML provider configured for the spec's organization, no federated user can be
         // linked, so the insert stops with SamlNotEnabledException before anything is written.
         if (idp == null) {
            throw new SamlNotEnabledException();
         }
         FederatedUserModel model = new FederatedUserModel();
         model.setProviderId(idp.getId());
         // The spec's name becomes the federated user id. It is the same string getFederatedUser
         // later looks up together with the provider id.
         model.setUserId(user.getName());
         model.setLastAccess(DateUtil.now());
         userId = (BaseObjectId) federatedUserDao.insert(model);
         break;
      default:
         throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"", user.getProviderType()));
      }
      return userId;
      
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public User findUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource) {
      if (sourceId == null) {
         throw new IllegalArgumentException("sourceId");
      }
      
      if (nameInSource == null) {
         throw new IllegalArgumentException("nameInSource");
      }
      
      return userDao.findUserBySourceAndNameInSource(sourceId, nameInSource);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override 
   public IntegratedUserModel findIntegratedUserBySourceAndNameInSource(BaseObjectId sourceId, String nameInSource) {
      if (sourceId == null) {
         throw new IllegalArgumentException("sourceId");
      }
      
      if (nameInSource == null) {
         throw new IllegalArgumentException("nameInSource");
      }
    
      return integratedUserDao.findUserBySourceAndNameInSource(sourceId, nameInSource);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public List<User> getAllUsersUsingOrgVdc(BaseObjectId orgVdcId, BaseObjectId sysUserId){
      if ( orgVdcId == null)
         throw new IllegalArgumentException("orgVdcId");
      if ( sysUserId == null)
         throw new IllegalArgumentException("sysUserId");
      
      // The cast requires the injected userDao to be a HibernateUserDao; any other UserDao
      // implementation makes this call throw ClassCastException.
      return ((HibernateUserDao)userDao).getAllUsersUsingOrgVdc(orgVdcId, sysUserId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public Group getGroup(BaseObjectId groupId) {
      if (groupId == null) {
         throw new IllegalArgumentException("groupId");
      }
      
      return groupDao.get(groupId);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public GroupSpec getGroupSpec(BaseObjectId orgMemberId) {
      if (orgMemberId == null) {
         throw new IllegalArgumentException("orgMemberId");
      }
      OrganizationGroupView group = groupDao.getOrganizationGroup(orgMemberId);
      return convertToGroupSpec(group);
   }
   
   /**
    * A null view gives a null spec, so getGroupSpec returns null for an unknown orgMemberId
    * instead of throwing.
    */
   private GroupSpec convertToGroupSpec(OrganizationGroupView group) {
      if (group == null) {
         return null;
      }
      OrganizationGroupViewId id = group.getId();
      // The group's self ref is keyed by the org member id from the view, not by the group id,
      // with the group name as its display name.
      EntityRef self = new EntityRef(id.getOrgMemberId().toString(), "com.vmware.vcloud.entity.group", id.getName());
      GroupSpec groupSpec = new GroupSpec(self, id.getName(), id.getDescription());
      groupSpec.setNameInSource(id.getLdapIdentifier());
      groupSpec.setProviderType(id.getIdentityProvider().getType());
      BaseObjectId roleId = id.getAppRoleId();
      // A role ref is added only when the view's role id differs from Constants.INVALID_ROLE_ID.
      // Otherwise the spec's role ref is left unset and the missing role is only logged at debug
      // level.
      if (!roleId.equals(Constants.INVALID_ROLE_ID)) {
         groupSpec.setRoleEntityRef(new EntityRef(id.getAppRoleId().toString(), "com.vmware.vcloud.entity.role", id.getAppRoleName()));
      } else {
         log.debug(String.format("Group %1$s (%2$s) has no assigned role in the org %3$s", id.getName(), id.getMemberId(), id.getOrgId()));
      }
      // The org ref gets an empty name because the view provides only the org id.
      groupSpec.setOrgEntityRef(new EntityRef(group.getId().getOrgId().toString(), "com.vmware.vcloud.entity.org", ""));
      return groupSpec; 
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void updateGroup(Group group) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }
      
      groupDao.update(group);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public BaseObjectId insertGroup(GroupSpec spec) {
      if (spec == null) {
         throw new IllegalArgumentException("spec");
      }
      BaseObjectId orgId = BaseObjectId.from(spec.getOrgEntityRef());
      // The provider is looked up for every type before the switch, but only the SAML branch uses
      // it; an integrated group is created even when this returns null.
      IdentityProvider idp = identityProviderService.getIdentityProvider(orgId, spec.getProviderType());
      BaseObjectId groupId = null;
      switch (spec.getProviderType()) {
      case INTEGRATED:
         Group grp = new Group();
         // A null description is stored as an empty string, so integrated groups never get a null
         // description.
         grp.setDescription(spec.getDescription() != null ? spec.getDescription() : "");
         grp.setName(spec.getName());
         grp.setNameInSource(spec.getNameInSource());
         // The integrated group's source comes from the spec's source entity ref, not from the
         // provider looked up above.
         grp.setSourceId(BaseObjectId.from(spec.getSourceEntityRef()));
         groupId = (BaseObjectId) groupDao.insert(grp);
         break;
      case SAML:
         if (idp == null) {
            throw new SamlNotEnabledException();
         }
         FederatedGroupModel fGrp = new FederatedGroupModel();
         fGrp.setProviderId(idp.getId());
         // As with federated users, the spec's name becomes the federated group id that
         // getFederatedGroup later looks up by provider.
         fGrp.setGroupId(spec.getName());
         groupId = (BaseObjectId) federatedGroupDao.insert(fGrp);
         break;
      default:
         throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"", spec.getProviderType()));
      }
      return groupId;
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void deleteGroup(BaseObjectId groupId, IdentityProviderType type) {
      if (groupId == null) {
         throw new IllegalArgumentException("groupId");
      }
      // INTEGRATED groups are deleted through groupDao and SAML groups through federatedGroupDao;
      // groupId is checked for null first, and any other type is rejected.
      switch (type) {
         case INTEGRATED:
            groupDao.deleteGroup(groupId);
            break;
         case SAML:
            federatedGroupDao.deleteGroup(groupId);
            break;
         default:
            throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"", type));
      }
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public Group findGroupByNameInSource(BaseObjectId sourceId, String nameInSource) {
      if (sourceId == null) {
         throw new IllegalArgumentException("sourceId");
      }
      
      if (nameInSource == null) {
         throw new IllegalArgumentException("nameInSource");
      }
      
      return groupDao.getGroup(sourceId, nameInSource);
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public List<BaseObjectId> getGroupsByUserId(BaseObjectId userId) {
      // The generic User read is needed first only to learn the provider type; the group
      // collections are then read from the type-specific model with the same id.
      User user = userDao.get(userId);
      List<BaseObjectId> groupIdList = new ArrayList<>();
      switch (user.getProviderType()) {
         case INTEGRATED:
            IntegratedUserModel usr = integratedUserDao.get(user.getUserId());
            for (com.vmware.vcloud.common.model.Group group : usr.getGrps()) {
               groupIdList.add(group.getId());
            }
            break;
         case SAML:
            FederatedUserModel fUsr = federatedUserDao.get(user.getUserId());
            // A SAML user whose group collection is null adds nothing, so such a user yields an
            // empty list, not an exception.
            if (fUsr.getGrps() != null) {
               for (com.vmware.vcloud.common.model.FederatedGroupModel fGroup : fUsr.getGrps()) {
                  groupIdList.add(fGroup.getId());
               }
            }
            break;
         default:
            throw new IllegalArgumentException(String.format("Unknown provider type \"%1$s\"", user.getProviderType()));
      }
      return groupIdList;
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public List<GroupSpec> getGroupSpecsByUserId(BaseObjectId userId, BaseObjectId orgId) {
      // Collects every group id the user belongs to, whatever its provider type, then lets
      // groupDao keep only the groups assigned in orgId. Each row is converted, so the result has
      // exactly as many specs as rows returned.
      List<BaseObjectId> groupIdList = getGroupsByUserId(userId);
      List<OrganizationGroupView> orgGroups = groupDao.getOrganizationGroups(groupIdList, orgId);
      List<GroupSpec> groupSpecs = new ArrayList<>(orgGroups.size());
      for (OrganizationGroupView orgGroup : orgGroups) {
         groupSpecs.add(convertToGroupSpec(orgGroup));
      }
      return groupSpecs;
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public List<GroupSpec> getGroupSpecsByOrgId(BaseObjectId orgId) {
      // Returns one converted spec per organization group row; the list is sized to the row count
      // up front.
      List<OrganizationGroupView> orgGroups = groupDao.getGroupsByOrgId(orgId);
      List<GroupSpec> groupSpecs = new ArrayList<>(orgGroups.size());
      for (OrganizationGroupView orgGroup : orgGroups) {
         groupSpecs.add(convertToGroupSpec(orgGroup));
      }
      return groupSpecs;
   }
   
   /** 
    * {@inheritDoc}
    */
   @Override
   public void setPassword(BaseObjectId userId, String password) {
	   if (userId == null) {
		   throw new IllegalArgumentException("userId");
	   }
	   IntegratedUserModel user = integratedUserDao.get(userId);
       // External users are rejected before the stored password is touched, so their record is
       // left unchanged.
       if (user.isExternal()) {
          throw new ExternalPasswordChangeException();
       }
      String hashedPassword = password;
      // Only non-empty passwords are hashed with Crypto.ComputeHash. A null or empty value is
      // stored as given, so passing null clears the stored password rather than hashing it.
      if (StringUtils.isNotEmpty(password)) {
         hashedPassword = Crypto.ComputeHash(password);
      }
      user.setPassword(hashedPassword);
      integratedUserDao.update(user);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public List<BaseObjectId> getUsersForGroup(BaseObjectId groupId) {
      if (groupId == null) {
         throw new IllegalArgumentException("groupId");
      }

      // Copying into a HashSet drops repeated users, as judged by IntegratedUserModel's equals and
      // hashCode. The returned ids follow the set's iteration order, not the DAO's order. For
      // example, one user listed twice by the DAO yields a single id.
      Set<IntegratedUserModel> users = new HashSet<>(groupDao.getUsers(groupId));
      List<BaseObjectId> userIDs = new ArrayList<>();
      
      for (IntegratedUserModel user: users) {
         userIDs.add(user.getUserId());
      }
      return userIDs;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public List<User> getUsersByUserName(BaseObjectId sourceId, String usernameSearchString) {
      if (sourceId == null) {
          throw new IllegalArgumentException("sourceID");
      }
      if (usernameSearchString == null) {
          throw new IllegalArgumentException("usernameSearchString");
      }

      // The search string is passed unchanged to searchUsersBySourceUsername, so any substring or
      // wildcard matching depends on that DAO method.
      return userDao.searchUsersBySourceUsername(sourceId, usernameSearchString);
   }

}
