/*
 * Static checks shared by services; never instantiated.
 */
package com.vmware.vcloud.backendbase.common.validate;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Checks shared by the services.
 */
public final class ValidationUtil {

   private ValidationUtil() {
   }

   /** True if the user's organization is the given organization. */
   public static boolean isValidUserForOrg(BaseObjectId userOrgId, BaseObjectId orgId) {
      // False for a null user organization, even if orgId is null too.
      return userOrgId != null && userOrgId.equals(orgId);
   }
}
