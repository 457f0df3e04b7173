/*
 * Declares an organization membership: its own member id, the owning organization's id, an
 * EnumMemberType and the id of the member it wraps, plus an app role id. GetOrg and GetRole return
 * objects for the organization and role, while getOrganizationMemberInfo and Update exchange the
 * same OrganizationMemberInfo type.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

public interface IOrganizationMember extends IBaseObject{
   BaseObjectId getOrganizationMemberId();
   BaseObjectId getOrganizationId();
   EnumMemberType getMemberType();
   BaseObjectId getMemberId();
   void setMemberId(BaseObjectId memberId);

   BaseObjectId getAppRoleID();

   IOrganization GetOrg();

   IRole GetRole();

   OrganizationMemberInfo getOrganizationMemberInfo();

   void UpdateAppRoleID(BaseObjectId appRoleId);
   void Update(OrganizationMemberInfo orgMemberInfo);

   // Returns the member name.
   String getMemberName();
   void setMemberName(String memberName);

   // Marks that the member's password has changed, for event notification.
   void markPasswordChangedForEventNotification();

   boolean getPasswordChangedForEventNotification();
}
