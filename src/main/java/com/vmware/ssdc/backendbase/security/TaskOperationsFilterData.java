/*
 * OperationsManagerImpl fills this from a job record: the service name and org come from the job,
 * the owner is built from the job's user id, and the target is the job's object. The result goes
 * to the filter registered for this class.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * The task facts the {@link TaskOperationsFilter} needs: the service that runs the task, the
 * owner, the organization and the object the task works on (null when it has none).
 */
public class TaskOperationsFilterData extends OperationsOrgFilterDataBase {

   private static final long serialVersionUID = 1L;

   private String serviceName;
   /**
    * Built from a job, the owner carries only an id and the USER entity type; its name is null.
    */
   private EntityRef owner;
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

   public EntityRef getTarget() {
      return target;
   }

   public void setTarget(EntityRef target) {
      this.target = target;
   }
}
