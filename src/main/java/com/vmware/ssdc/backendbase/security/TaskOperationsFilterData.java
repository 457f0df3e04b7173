package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * The task facts the {@link TaskOperationsFilter} needs: the service that runs the task, the
 * owner, the organization and the object the task works on (null when it has none).
 */
public class TaskOperationsFilterData extends OperationsFilterDataBase {

   private static final long serialVersionUID = 1L;

   private String serviceName;
   private EntityRef owner;
   private BaseObjectId orgId;
   private EntityRef target;

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public EntityRef getOwner() {
      return owner;
   }

   public void setOwner(EntityRef owner) {
      this.owner = owner;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public EntityRef getTarget() {
      return target;
   }

   public void setTarget(EntityRef target) {
      this.target = target;
   }
}
