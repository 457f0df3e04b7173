/*
 * Wraps an Organization model object and exposes its fields as organization properties, with each
 * getter and setter reading or writing the model held by BaseObjectImpl. Mail settings resolve to
 * one of two records: the system organization's SMTP server and email record, or this
 * organization's own, chosen by the two use-default flags. Insert persists the organization first.
 * It then keys this organization's SMTP server, email record and global member entry on the
 * resulting org id. Enabling, disabling and member updates each end by recomputing which of the
 * organization's users are stranded.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrgEmailDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateSmtpServerDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.OrganizationMemberInfo;
import com.vmware.ssdc.backendbase.services.BeanProvider;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.OrgEmail;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.model.OrganizationMember;
import com.vmware.vcloud.common.model.SmtpServer;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.persist.impl.BaseObjectImpl;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractOrganization extends BaseObjectImpl<Organization>
      implements IOrganization
{
   private static Logger log = LoggerHelper.getLogger(AbstractOrganization.class.getName());
   private static final Logger logger = LoggerHelper.getLogger(AbstractOrganization.class.getName());

   @Override
   public BaseObjectId getMemberID() {
      // The member id is the org id itself, so an organization can be registered as a member;
      // Insert relies on this when it creates the global member entry.
      return getOrganizationId();
   }

   @Override
   public EnumMemberType getMemberType() {
      return EnumMemberType.Organization;
   }

   public String getName()
   {
      return this.getModelObject().getName();
   }

   public void setName(String value)
   {
      this.getModelObject().setName(value);
   }

   public String getDescription()
   {
      return this.getModelObject().getDescription();
   }

   public void setDescription(String value)
   {
      this.getModelObject().setDescription(value);
   }

   public BaseObjectId getOrganizationId()
   {
      return this.getModelObject().getOrgId();
   }

   public boolean getIsEnabled()
   {
      return this.getModelObject().isIsEnabled();
   }

   public int getDefStoredVmQuota()
   {
      return this.getModelObject().getDefStoredVmQuota();
   }

   public void setDefStoredVmQuota(int value)
   {
      this.getModelObject().setDefStoredVmQuota(value);
   }

   public int getDefDeployedVmQuota()
   {
      return this.getModelObject().getDefDeployedVmQuota();
   }

   public void setDefDeployedVmQuota(int value)
   {
      this.getModelObject().setDefDeployedVmQuota(value);
   }

   @Override
   public void setDisplayName(String displayNane) {
      this.getModelObject().setDisplayName(displayNane);
   }

   @Override
   public String getDisplayName() {
      return this.getModelObject().getDisplayName();
   }

   @Override
   public void setPublishAllowed(boolean publishAllowed) {
      this.getModelObject().setPublishAllowed(publishAllowed);
   }

   @Override
   public boolean isPublishAllowed() {
      return this.getModelObject().isPublishAllowed();
   }

   public boolean getIsSysOrganization()
   {
      // True only when the model's org id equals Constants.SYS_ORG_ID. A null org id gives false,
      // because equals is called on the constant.
      return Constants.SYS_ORG_ID.equals(this.getModelObject().getOrgId());
   }

   public boolean getUseDefaultSmtpServer()
   {
      return this.getModelObject().getUseDefaultSmtpServer();
   }

   public void setUseDefaultSmtpServer(boolean value)
   {
      this.getModelObject().setUseDefaultSmtpServer(value);
   }

   public SmtpServer getSmtpServer()
   {
      BaseObjectId smtpServerOrgId;
      // When the flag is set (the default from initializeModelObject), the system organization's
      // server is read. Otherwise the server stored under this organization's own id is read, and
      // Insert adds such a row for each new organization.
      if (getUseDefaultSmtpServer())
      {
         smtpServerOrgId = CSystemOrganization.getSysOrgId();
      }
      else
      {
         smtpServerOrgId = getModelObject().getOrgId();
      }
      return HibernateSmtpServerDao.getInstance().get(smtpServerOrgId);
   }

   public boolean getUseDefaultOrgEmail()
   {
      return this.getModelObject().getUseDefaultOrgEmail();
   }

   public void setUseDefaultOrgEmail(boolean value)
   {
      this.getModelObject().setUseDefaultOrgEmail(value);
   }

   public OrgEmail getOrgEmail()
   {
      BaseObjectId orgEmailOrgId;
      // The same choice as getSmtpServer: the system organization's email record by default,
      // otherwise the one keyed by this organization's id.
      if (getUseDefaultOrgEmail())
      {
         orgEmailOrgId = CSystemOrganization.getSysOrgId();
      }
      else
      {
         orgEmailOrgId = getModelObject().getOrgId();
      }
      return HibernateOrgEmailDao.getInstance().get(orgEmailOrgId);
   }

   protected void initializeModelObject()
   {
      // Defaults for a new organization: empty name and description, enabled, not read-only, 100
      // deployed and 1000 stored VMs, both mail defaults on, and 5 consoles per VM.
      setModelObject(new Organization());

      this.getModelObject().setDescription("");
      this.getModelObject().setName("");
      this.getModelObject().setIsEnabled(true);
      this.getModelObject().setIsReadonly(false);
      this.getModelObject().setDefDeployedVmQuota(100);
      this.getModelObject().setDefStoredVmQuota(1000);
      this.getModelObject().setUseDefaultSmtpServer(true);
      this.getModelObject().setUseDefaultOrgEmail(true);
      this.getModelObject().setConsolesPerVmLimit(5);
   }

   protected void validateModelObject()
   {
      // A null description is replaced by an empty string, matching the value a new model gets in
      // initializeModelObject.
      if (getModelObject().getDescription() == null)
      {
         getModelObject().setDescription("");
      }
   }

   public BaseObjectId getHiddenSystemUser()
   {
      return OrganizationFactory.getInstance().getHiddenSystemUser(this.getModelObject().getOrgId());
   }

   public List<IOrganizationUser> getOrganizationUsers()
   {
      List<IOrganizationUser> users = new LinkedList<>();
      // Null rows are skipped. A row whose member cannot be built as a COrganizationMember is
      // logged at debug and left out, so the result can be shorter than the DAO list.
      List<OrganizationMember> orgUsersLst = new HibernateOrganizationDao().
            findOrgUserByOrgId(getOrganizationId());
      for (OrganizationMember orgUser : orgUsersLst)
      {
         if (orgUser != null)
         {
            try
            {
               IOrganizationUser user = new COrganizationMember(orgUser.getOrgMemberId(),
                     EnumMemberType.User);
               users.add(user);
            }
            catch (Exception e)
            {
               log.debug(e,"The user may not exist any more.");
            }
         }
      }
      return users;
   }

   public List<GroupSpec> getGroups()
   {
      // Groups come from the identity service, looked up by this organization's id, and are
      // returned unchanged.
      List<GroupSpec> groupSpecs = BeanProvider.
            getInstance().
            getIdentityService().
            getGroupSpecsByOrgId(getOrganizationId());

      for (GroupSpec spec: groupSpecs)
      {

      }
      return groupSpecs;
   }

   public IOrganizationMember AddOrgMember(OrganizationMemberInfo orgMemberInfo)
   {
      // Creation is delegated to the factory, with this organization passed as the owner.
      return OrganizationFactory.getInstance().CreateOrgMember(this, orgMemberInfo);
   }

   /**
    * The member is found by this org's id plus the member type and ID from the info.
    * Stranded status is recomputed only after the member update returns.
    */
   public IOrganizationMember UpdateOrgMember(OrganizationMemberInfo orgMemberInfo)
   {
      COrganizationMember bm = OrganizationFactory.
            getInstance().
            getOrganizationMember(
                  getOrganizationId(),
                  orgMemberInfo.getMemberType(),
                  orgMemberInfo.getMemberID());
      bm.Update(orgMemberInfo);
      UpdateUserStrandedStatus();
      return bm;
   }

   
   public void SetIsEnabled(boolean isEnabled) {
      // Returns at once when the state already matches, so no job is created and stranded status
      // is not recomputed.
      if (getIsEnabled() == isEnabled) return;
      TaskOperation operation = isEnabled ? TaskOperation.JOB_ENABLE : TaskOperation.JOB_DISABLE;
      // The job is tied to an entity reference renamed to this organization's name, and records
      // either enable or disable.
      EntityRef ref = getModelObject().createEntityRef();
      ref.setName(this.getName());
      IJob job = JobManager.CreateJob(operation, ref);
      // On success the flag is persisted through update() and the job succeeds. On any Throwable
      // the job records the failure and the error is rethrown wrapped, so the stranded-status step
      // below is skipped.
      try {
         getModelObject().setIsEnabled(isEnabled);
         update();
         job.Success();
      } catch(Throwable e) {
         job.Failure(e);
         throw LMException.wrap(e);
      }
      UpdateUserStrandedStatus();
   }
   
   public void UpdateUserStrandedStatus() {
      ISecurityManager securityManager = BeanProvider.getInstance().getSecurityManager();
      // Strand runs before unstrand, both for this organization's id, so each call re-evaluates
      // users against the current enabled state and membership.
      securityManager.strandUsers(getOrganizationId());      
      securityManager.unstrandUsers(getOrganizationId());      
   }

   public BaseObjectId Insert()
   {
      // The org id is read only after super.insert() and then used as the key for the default SMTP
      // server row, the email row and the global member entry.
      super.insert();
      BaseObjectId id = this.getModelObject().getOrgId();
     //Insert default smtp server
      HibernateSmtpServerDao.getInstance().add(id);
      HibernateOrgEmailDao.getInstance().add(id);
      // The organization registers itself as a global member, using the Organization member type
      // and its org id.
      OrganizationFactory.getInstance().CreateGlobalOrgMember(this.getMemberType(), this.getMemberID()); 
      return id;
   }

   @Override
   public String getLdapUserSearchBase()
   {
      return this.getModelObject().getLdapUserSearchBase();
   }

   @Override
   public void setLdapUserSearchBase(String ldapUserSearchBase)
   {
      this.getModelObject().setLdapUserSearchBase(ldapUserSearchBase);
   }

   @Override
   public String getLdapGroupSearchBase()
   {
      return this.getModelObject().getLdapGroupSearchBase();
   }

   @Override
   public void setLdapGroupSearchBase(String ldapGroupSearchBase)
   {
      this.getModelObject().setLdapGroupSearchBase(ldapGroupSearchBase);
   }

   @Override
   public int getConsolesPerVmLimit()
   {
      // The model holds a nullable Integer. A missing limit is reported as -1 rather than unboxed,
      // which would throw.
      Integer limit = getModelObject().getConsolesPerVmLimit();
      return limit != null ? limit : -1;
   }

   @Override
   public void setConsolesPerVmLimit(int limit)
   {
      // Only values of 1 or more are accepted. For example 0 or -3 throws, so any limit set
      // through this method is positive.
      if (limit < 1) {
         throw new IllegalArgumentException("limit must be positive");
      }
      getModelObject().setConsolesPerVmLimit(limit);
   }

   public void checkOrgEmptyOfUserObjects() {
      // Fail if the organization still holds any user objects
      long numObjs = new HibernateUserDao().getNumberOfUserObjects(getModelObject().getOrgId());
      if (numObjs > 0) {
         throw new LMException("AbstractOrganization.0", AbstractOrganization.class);
      }
      
   }

}
