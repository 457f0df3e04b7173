package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * Which tasks to list: of a user, of an organization, on a target object, only the active ones,
 * only the given tasks, and started within the given dates. A null value does not filter.
 */
public class TaskFilterParams implements Serializable {

   private static final long serialVersionUID = 1L;

   private EntityRef userRef;
   private EntityRef orgRef;
   private EntityRef target;
   private boolean active;
   private Collection<EntityRef> taskRefs;
   private Date startDate;
   private Date endDate;

   public EntityRef getUserRef() {
      return userRef;
   }

   public void setUserRef(EntityRef userRef) {
      this.userRef = userRef;
   }

   public EntityRef getOrgRef() {
      return orgRef;
   }

   public void setOrgRef(EntityRef orgRef) {
      this.orgRef = orgRef;
   }

   public EntityRef getTarget() {
      return target;
   }

   public void setTarget(EntityRef target) {
      this.target = target;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public Collection<EntityRef> getTaskRefs() {
      return taskRefs;
   }

   public void setTaskRefs(Collection<EntityRef> taskRefs) {
      this.taskRefs = taskRefs;
   }

   public Date getStartDate() {
      return startDate;
   }

   public void setStartDate(Date startDate) {
      this.startDate = startDate;
   }

   public Date getEndDate() {
      return endDate;
   }

   public void setEndDate(Date endDate) {
      this.endDate = endDate;
   }
}
