/*
 * Carries the owner and organization ids that the service offering instance filter uses for its
 * owner-or-admin check.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.common.model.BaseObjectId;

public class VcdServiceOfferingInstanceOperationsFilterData extends OperationsFilterDataBase {
   private static final long serialVersionUID = 1L;
   /**
    * Stays null until setOwnerId is called.
    */
   private BaseObjectId  ownerId;
   private BaseObjectId  orgId;

   public BaseObjectId getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(BaseObjectId ownerId) {
      this.ownerId = ownerId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }
}
