package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.backendbase.AbstractOrganization;
import com.vmware.ssdc.backendbase.COrganizationMember;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Collection;
import java.util.List;

/**
 * Factory for organizations and their members.
 * Note: The instance implementing this interface is created in the Spring Context, do *NOT* 
 * instantiate it by new keyword
 */
public interface OrganizationFactoryInterface
{
    /**
     * Returns the organization for the unique name given.
     */
    AbstractOrganization GetOrg(String orgName);

    /**
     * Returns true if the organization exists
     */
    boolean OrgExists(String orgName);
    
    /**
     * Get the hidden system user for the organization
     * 
     * @param orgId The ID of the organization which the hidden system user belongs to
     */
    BaseObjectId getHiddenSystemUser(BaseObjectId orgId);
    
    /**
     * Returns the organization for the unique ID given.
     */
    IOrganization GetOrganization(BaseObjectId orgID);
    
    /**
     * Create a new organization member
     * 
     * @param org The organization which the member belongs to
     * @param memberInfo The organization member info
     */
    COrganizationMember CreateOrgMember(AbstractOrganization org, OrganizationMemberInfo memberInfo);
    
    /**
     * Create a new global organization member
     */
    COrganizationMember CreateGlobalOrgMember(
        final EnumMemberType enumMemberType,
        final BaseObjectId userid);
    
    /**
     * Looks a member up within one organization by its member type and member ID. GetOrgMember
     * takes the member's own internal ID instead. The two keys are not interchangeable.
     */
    COrganizationMember getOrganizationMember(BaseObjectId org, EnumMemberType memberType, BaseObjectId memberId);
    
    /**
     * Get the organization member from its internal ID
     */
    COrganizationMember GetOrgMember(BaseObjectId objectId);
    
    /**
     * Get a list of OrgUsers for the provided organization member IDs
     */
    List<IOrganizationUser> getOrgUsersByOrgMemberIds(Collection<BaseObjectId> list);

    /**
     * This is the recommended way to get a User by id for a specific organization.
     * @param userId - modified userId (a User Entity id or User id)
     * @param organizationIds - Organization Ids to look for the user in
     * @return - Organization User object
     */
    List<IOrganizationUser> getOrgUsersByUserId(BaseObjectId userId, Collection<BaseObjectId> organizationIds);

    /**
     * Resolves a user in exactly one organization. getOrgUsersByUserId is documented as the
     * recommended route for user lookups and can search several organizations in one call.
     */
    IOrganizationUser GetOrgUser(BaseObjectId orgId, BaseObjectId userId);
    
    /**
     * Get an organization user instance from organization member ID
     */
   IOrganizationUser getOrgUserByOrgMemberId(BaseObjectId orgMemberId);

    /**
     * Get an organization group instance from organization member ID
     */
    IOrganizationGroup getOrgGroupByOrgMemberId(BaseObjectId orgMemberId);
    
    /**
     * Validate the requirement for demoting the system administrator.
     */
    void ValidateDemoteAdmin(EnumMemberType memberType, BaseObjectId memberId);
}
