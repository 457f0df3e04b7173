package com.vmware.ssdc.backendbase.interfaces;

import java.util.List;

public interface IOrganizationUser extends IOrganizationMember {
   boolean getIsStranded(); // Returns whether it is stranded or not

   void setIsStranded(boolean isStranded);

   boolean getIsEnabled();
   boolean getIsLocked(); // Returns whether the user is locked
   boolean getIsLockExpired(int lockInterval); // Returns whether the lock has expired for the given lock interval

   /**
    * Per-user quotas; 0 equals Constants.UNLIMITED_QUOTA.
    */
   int getStoredVmQuota();

   void setStoredVmQuota(int storedVmQuota);

   int getDeployedVmQuota();

   void setDeployedVmQuota(int deployedVmQuota);

   List<IRole> GetRoles();

   /**
    * Names and bundle keys are separate string lists from the roles above.
    */
   List<String> GetRoleNames();
   List<String> GetRoleBundleKeys();

   void delete();


   String getDescription();

   void setDescription(String description);

   /**
    * The in-sync flag is separate from the enabled and locked state.
    */
   boolean isInSync();

   void setInSync(boolean inSync);
}
