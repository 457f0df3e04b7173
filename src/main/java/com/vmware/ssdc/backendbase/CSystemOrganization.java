/*
 * Process-wide singleton for the system organization, created on first use under a lock from the
 * organization entity with id SYS_ORG_ID. Insert, Update and SetIsEnabled throw
 * UnsupportedOperationException, so the system organization cannot be inserted, updated or enabled
 * and disabled through this class. Adding or updating a member first checks the role: only the
 * admin role or no role is accepted. Any other role throws LMInternalException before the work
 * passes to COrganization.
 */
package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationMember;
import com.vmware.ssdc.backendbase.interfaces.ISysOrganization;
import com.vmware.ssdc.backendbase.interfaces.OrganizationMemberInfo;
import com.vmware.ssdc.library.exceptions.LMInternalException;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;

public class CSystemOrganization extends COrganization implements ISysOrganization {
   
   /**
    * Stays null until the first GetSysOrg call and is reused for every call after that.
    */
   static private CSystemOrganization _sysOrg = null;
   static private final Object _padlock = new Object();

   /**
    * The constructor is private, so GetSysOrg is the only way to get an instance.
    */
   private CSystemOrganization() {
      super();
      // non-persistent singleton class which refers to the persistent SystemOrg entity
      setModelObject(new HibernateOrganizationDao().get((Serializable)Constants.SYS_ORG_ID));
   }

   static public CSystemOrganization GetSysOrg() {
      // Both the null check and the creation run under the lock, so concurrent first calls share
      // one instance; the lock is also taken on every later call.
      synchronized (_padlock) {
         if (_sysOrg == null) {
            _sysOrg = new CSystemOrganization();
         }
         return _sysOrg;
      }
   }
   
   public static BaseObjectId getSysOrgId() {
       // Returns the constant id without loading the singleton.
       return Constants.SYS_ORG_ID;
   }

   protected void initializeModelObject() {
       super.initializeModelObject();
   }
   
   public String GetObjectType() {
      return "SystemOrg";
   }

   public BaseObjectId Insert() {
       throw new UnsupportedOperationException();
   }

   public void Update() {
       // update is not allowed...
       throw new UnsupportedOperationException();
   }
   
   public void SetIsEnabled(boolean isEnable) {
       // enable / disable of system organization is not allowed...
       throw new UnsupportedOperationException();
   }

   private void ValidateOrgMemberInfo(OrganizationMemberInfo bmi) {
       // Example: an info carrying ADMIN_ROLE_ID or INVALID_ROLE_ID passes; an info carrying any
       // other role id throws.
       if (!Constants.ADMIN_ROLE_ID.equals(bmi.getAppRoleID())
               && !Constants.INVALID_ROLE_ID.equals(bmi.getAppRoleID())) {
           throw new LMInternalException("Global organization only allows Administrator members.");
       }

   }

   @Override
   public IOrganizationMember AddOrgMember(OrganizationMemberInfo orgMemberInfo) {
       // Validation comes before the superclass call, so a rejected member never reaches
       // COrganization.
       ValidateOrgMemberInfo(orgMemberInfo);
       return super.AddOrgMember(orgMemberInfo);
   }

   @Override
   public IOrganizationMember UpdateOrgMember(OrganizationMemberInfo orgMemberInfo) {
       ValidateOrgMemberInfo(orgMemberInfo);
       return super.UpdateOrgMember(orgMemberInfo);
   }
}
