/*
 * Looks up organizations and manages their membership records, combining membership DAO queries
 * with security-manager lookups of the member's own organization, group or user. Spring calls
 * afterPropertiesSet, which publishes the bean as a static instance, so static callers of
 * getInstance must run after the container has initialized it. To create a membership, the code
 * reads any existing membership row, fills in the member's display name and role, sets VM quotas
 * for users, then inserts or updates the row and refreshes the organization's stranded-user
 * status. Lookup methods return COrganizationMember wrappers built from a membership id and member
 * type, or interface views cast from DAO results.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationGroup;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.OrganizationFactoryInterface;
import com.vmware.ssdc.backendbase.interfaces.OrganizationMemberInfo;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.backendbase.services.ObjectConfigService;
import com.vmware.ssdc.backendbase.usermanagement.OrgMemberProvider;
import com.vmware.ssdc.library.Branding;
import com.vmware.ssdc.library.exceptions.InvalidOrganizationException;
import com.vmware.ssdc.library.exceptions.InvalidUserException;
import com.vmware.ssdc.library.types.LMInvalidType;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.persist.exception.DBDuplicateKeyException;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Organization Factory
 */
public final class OrganizationFactory implements OrganizationFactoryInterface,
		InitializingBean {
	private static final Logger logger = LoggerHelper.getLogger(OrganizationFactory.class.getName());


	// Singleton object
	private static OrganizationFactory instance;

  /**
   * Spring calls this once the bean's properties are set; storing this bean as the static instance
   * lets code without injection, such as StateManager, reach the factory.
   */
  public void afterPropertiesSet() throws Exception {
    instance = this;
  }

  /**
   * Returns null until afterPropertiesSet has run.
   */
  @Deprecated
  public static OrganizationFactory getInstance() {
    return instance;
  }

  /* ************************************************************************************** */
  /* Organization lookup methods */
  /* ************************************************************************************** */

  @Override
  public AbstractOrganization GetOrg(String name) {
    // The name lookup's result is cast to AbstractOrganization; a name with no match passes null
    // through.
    return (AbstractOrganization) new HibernateOrganizationDao().findOrgByName(name);
  }

  @Override
  public IOrganization GetOrganization(BaseObjectId orgID) {
    // Looks up by id through the security manager, unlike GetOrg, which queries the DAO by name.
    return BeanProvider.getInstance().getSecurityManager().findOrg(orgID);
  }

  @Override
  public boolean OrgExists(String name) {
    AbstractOrganization org = (AbstractOrganization) new HibernateOrganizationDao().findOrgByName(name);

    // True exactly when findOrgByName returns a non-null organization.
    return (org != null);
  }


	/*** OrganizationMember Management Functions ***/

  /**
   * Create an organization member
   */
	@Override
	public COrganizationMember CreateOrgMember(AbstractOrganization org, OrganizationMemberInfo orgMemberInfo) {
    // The public entry always refreshes the organization's stranded-user status after the save.
    return CreateOrgMember(org, orgMemberInfo, true);
  }

  private COrganizationMember CreateOrgMember(AbstractOrganization org,
      OrganizationMemberInfo orgMemberInfo, boolean checkStranded) {
    COrganizationMember orgMember;
    try {
      // An existing row for this org, member type and member id decides between insert (none
      // found) and update (found, reusing its membership id).
      OrganizationMember orgMemberModel = new HibernateOrganizationMemberDao().getOrganizationMember(org.getOrganizationId(),  orgMemberInfo.getMemberType(), orgMemberInfo.getMemberID());
      String memberName = null;
      // Without an existing row, the wrapper carries only the type, and insert below creates the
      // record.
      orgMember = new COrganizationMember(orgMemberInfo.getMemberType());

      if (orgMemberModel == null) {
        // The display name comes from the member itself: the organization name, the group name or
        // the user's username; any other member type is rejected with LMInvalidType.
        switch(orgMemberInfo.getMemberType()) {
          case Organization:
            memberName = GetOrganization(orgMemberInfo.getMemberID()).getName();
            break;
          case Group:
            memberName = BeanProvider.getInstance().getSecurityManager().findGroup(orgMemberInfo.getMemberID()).getName();
            break;
          case User:
            memberName = BeanProvider.getInstance().getSecurityManager().findUserById(orgMemberInfo.getMemberID()).getUsername();
            break;
          default:
            throw new LMInvalidType(orgMemberInfo.getMemberType());
        }
      } else {
        BaseObjectId bmId = orgMemberModel.getOrgMemberId();
        // Rebuilds the wrapper around the stored membership id so that update targets that row.
        orgMember = new COrganizationMember(bmId, orgMemberInfo.getMemberType());

        switch(orgMemberInfo.getMemberType()) {
          case Organization:
            memberName = GetOrganization(orgMemberInfo.getMemberID()).getName();
            break;
          case Group:
            memberName = BeanProvider.getInstance().getSecurityManager().findGroup(orgMemberInfo.getMemberID()).getName();
            break;
          case User:
            memberName = BeanProvider.getInstance().getSecurityManager().findUserById(orgMemberInfo.getMemberID()).getUsername();
            break;
          default:
            throw new LMInvalidType(orgMemberInfo.getMemberType());
        }
      }

      orgMember.setOrganizationId(org.getModelObject().getOrgId());
      orgMember.setMemberId(orgMemberInfo.getMemberID());
      orgMember.setAppRoleId(orgMemberInfo.getAppRoleID());
      orgMember.setMemberName(memberName);

      if (orgMemberModel == null) {
        orgMember.insert();
      } else {
        orgMember.update();
      }

      // Initialize VM quotas for any user (member)
      if (orgMemberInfo.getMemberType() == EnumMemberType.User) {
        IOrganizationUser orgUser = orgMember;

        // Admin-role users get quotas of 0; every other user inherits the organization defaults,
        // e.g. defaults of 5 deployed and 10 stored give that user 5 and 10.
        if (Constants.ADMIN_ROLE_ID.equals(orgMemberInfo.getAppRoleID())) {
          orgUser.setDeployedVmQuota(0);
          orgUser.setStoredVmQuota(0);
        } else {
          orgUser.setDeployedVmQuota(org.getDefDeployedVmQuota());
          orgUser.setStoredVmQuota(org.getDefStoredVmQuota());
        }
      }

      // Save orgMember
      orgMember.update();

      // Always update if org member added! Could be for a user or for a group
      if (checkStranded) {
        // Adding a user or a group can change which users are stranded, so the organization
        // recomputes that status here.
        org.UpdateUserStrandedStatus();
      }
    } catch (DBDuplicateKeyException e) {
      // If the insert finds the membership already stored, the error is logged at debug level, the
      // membership is updated through the organization instead, and that result is returned.
      logger.debug(e,
          "CreateOrgMember: Org member already exists. Org={0}, Type={1}, ID={2}",
          new Object[] { org.getOrganizationId(), orgMemberInfo.getMemberType(),
              orgMemberInfo.getMemberID() });
      orgMember = (COrganizationMember) org.UpdateOrgMember(orgMemberInfo);
    }
    return orgMember;
  }


  @Override
  public COrganizationMember CreateGlobalOrgMember(EnumMemberType memberType, BaseObjectId memberId) {
    CSystemOrganization sysOrg = CSystemOrganization.GetSysOrg();
    // System-wide members are added to the system organization with Constants.INVALID_ROLE_ID as
    // their role.
    OrganizationMemberInfo memInfo = new OrganizationMemberInfo(memberType, memberId, Constants.INVALID_ROLE_ID);
    return (COrganizationMember) sysOrg.AddOrgMember(memInfo);
  }

  private COrganizationMember getOrgMember(EnumMemberType memberType,
      BaseObjectId orgMemberID) {
    // Builds a wrapper from the id and type only; no membership query happens here.
    return new COrganizationMember(orgMemberID, memberType);
  }

  @Override
  public COrganizationMember GetOrgMember(BaseObjectId orgMemberID) {
    // The stored row is read only to derive the member type for the wrapper.
    OrganizationMember member = new HibernateOrganizationMemberDao().findOrgMember(orgMemberID);
    return getOrgMember(OrgMemberProvider.getMemberType(member), orgMemberID);
  }

  /**
   * Getter for organization member
   */
	@Override
	public COrganizationMember getOrganizationMember(BaseObjectId orgID, EnumMemberType memberType, BaseObjectId memberID) {
    OrganizationMember orgMember = new HibernateOrganizationMemberDao().getOrganizationMember(orgID, memberType, memberID);
    // A missing membership is logged and raised as InvalidUserException, whatever the member type.
    if (orgMember == null) {
      logger.error("Invalid user for org Id {0} - member type {1} - member Id {2}",
          new Object[] { orgID, memberType, memberID });

      throw new InvalidUserException();
    }
    return getOrgMember(OrgMemberProvider.getMemberType(orgMember), orgMember.getOrgMemberId());
  }

  private List<IOrganizationMember> getOrganizationMembers(Collection<BaseObjectId> orgMemberIds) {
    return new HibernateOrganizationMemberDao().getOrganizationMembersByOrgMemberIds(orgMemberIds);
  }

  @Override
  public List<IOrganizationUser> getOrgUsersByOrgMemberIds(Collection<BaseObjectId> orgMemberIds) {
    // The member list is reinterpreted as user views without copying or checking its elements.
    @SuppressWarnings("unchecked")
    List<IOrganizationUser> users = (List) getOrganizationMembers(orgMemberIds);
    return users;
  }
  
  @Override
  public List<IOrganizationUser> getOrgUsersByUserId(BaseObjectId orgId,
      Collection<BaseObjectId> userIds) {  
    return new HibernateOrganizationMemberDao().getOrgUsersByUserId(orgId, userIds);
  }

  @Override
	public IOrganizationUser GetOrgUser(BaseObjectId orgId, BaseObjectId userId) {
		// Delegates with type User, so a user with no membership in the org raises
		// InvalidUserException.
		return getOrganizationMember(orgId, EnumMemberType.User, userId);
	}

  @Override
  public IOrganizationUser getOrgUserByOrgMemberId(BaseObjectId orgMemberId) {
    // The cast throws ClassCastException when the membership found does not implement
    // IOrganizationUser.
    return (IOrganizationUser)new HibernateOrganizationMemberDao().getOrganizationMemberByOrgMemberId(orgMemberId);
  }

  @Override
  public IOrganizationGroup getOrgGroupByOrgMemberId(BaseObjectId orgMemberId) {
    // The cast throws ClassCastException when the membership found does not implement
    // IOrganizationGroup.
    return(IOrganizationGroup)new HibernateOrganizationMemberDao().getOrganizationMemberByOrgMemberId(orgMemberId);
  }
  
	
  private boolean IsLastAdmin(EnumMemberType memberType, BaseObjectId memberId) {
    // Only bother to check if a user or group is being removed.
    boolean result = true;

    // Only group and user members are counted; for any other type the result stays true, so
    // ValidateDemoteAdmin rejects it.
    if ((memberType == EnumMemberType.Group) || (memberType == EnumMemberType.User)) {
      int adminCount = new HibernateUserDao().getAdminMemberCount(memberType, memberId);
      // Example: a count of 1 keeps the result true (last admin), while a count of 2 makes it
      // false.
      if (adminCount > 1) {
        result = false;
      }
    }
    return result;
  }

	@Override
	public void ValidateDemoteAdmin(EnumMemberType memberType, BaseObjectId memberId) {
      // Throws LMException with message key OrganizationFactory.0 and the product name as its
      // argument whenever IsLastAdmin is true.
      if (IsLastAdmin(memberType, memberId)) {
        throw new LMException("OrganizationFactory.0", OrganizationFactory.class, new Object[] { Branding.PRODUCT_NAME });
      }
	}

	@Override
  public BaseObjectId getHiddenSystemUser(BaseObjectId organizationId) {
		// The id is read from per-organization config under SysUserId; a null or empty value
		// raises InvalidOrganizationException.
		String systemUserId = ObjectConfigService.getInstance().getConfig(COrganization.class, organizationId, "SysUserId");
		if (StringUtils.isEmpty(systemUserId)) {
			throw new InvalidOrganizationException();
		}
		try {
			// A value that BaseObjectId.from cannot parse raises NumberFormatException, which is
			// mapped to the same InvalidOrganizationException.
			return BaseObjectId.from(systemUserId);
		} catch (NumberFormatException exception) {
			throw new InvalidOrganizationException();
		}
	}
}
