package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrgEmail;
import com.vmware.vcloud.common.model.SmtpServer;

import java.util.List;

/**
 * An organization is itself an IMember.
 */
public interface IOrganization extends IMember{

   BaseObjectId getOrganizationId();

   boolean getIsEnabled();

   /**
    * Default quotas are plain ints. Constants.UNLIMITED_QUOTA is 0, so 0 here means unlimited, not
    * zero VMs.
    */
   int getDefStoredVmQuota();

   void setDefStoredVmQuota(int defStoredVmQuota);

   int getDefDeployedVmQuota();

   void setDefDeployedVmQuota(int defDeployedVmQuota);

   // Returns true if this is the system organization
   boolean getIsSysOrganization();

   // Returns true if the organization is supposed to use system setting defined SMTP settings;
   // If this returns false, the organization uses its own SMTP settings
   boolean getUseDefaultSmtpServer();

   // Sets if organization should use SMTP settings from system setting (true) or use its own SMTP settings (false);
   void setUseDefaultSmtpServer(boolean useDefaultSmtpServer);

   // Retrieves the organization specific SMTP settings.
   SmtpServer getSmtpServer();

   // Returns true if the organization is supposed to use system setting defined Emailer settings;
   // If this returns false, the organization uses its own Emailer settings
   boolean getUseDefaultOrgEmail();

   // Sets if organization should use Emailer settings from system setting (true) or use its own Emailer settings (false);
   void setUseDefaultOrgEmail(boolean useDefaultOrgEmail);

   // Retrieves the organization specific Emailer settings.
   OrgEmail getOrgEmail();

   /**
    * Returns users only; groups come from getGroups as GroupSpec.
    */
   List<IOrganizationUser> getOrganizationUsers();

   /**
    * Takes member info and returns the created member.
    */
   IOrganizationMember AddOrgMember(OrganizationMemberInfo orgMemberInfo);

   void SetIsEnabled(boolean enabled);

   void UpdateUserStrandedStatus();

   // List of group members belonging to the organization.
   List<GroupSpec> getGroups();

   // Organization display name
   void setDisplayName(String displayName);

   String getDisplayName();

   // Indicates whether this organization allows publishing.
   void setPublishAllowed(boolean publishAllowed);

   boolean isPublishAllowed();

   String getLdapUserSearchBase();

   void setLdapUserSearchBase(String ldapUserSearchBase);

   String getLdapGroupSearchBase();

   void setLdapGroupSearchBase(String ldapGroupSearchBase);

   /**
    * An int count per VM.
    */
   int getConsolesPerVmLimit();

   void setConsolesPerVmLimit(int consolesPerVmLimit);
}
