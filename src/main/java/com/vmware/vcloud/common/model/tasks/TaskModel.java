/*
 * Carries one task's state: the org and user it runs for, the target and component it acts on, its
 * parameters, status, owner and cell, and the busy objects it holds. Values go in and out through
 * plain getters and setters. createEntityRef builds the task's ref from jobId and taskName alone,
 * so id, status and the other fields never affect the ref.
 */
package com.vmware.vcloud.common.model.tasks;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskStatus;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.BusyObjectModel;
import com.vmware.vcloud.common.model.EntityRefFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A task waiting for or under execution, next to its job. The row is deleted when the task's
 * completion is recorded on the job. A task is named by its job: the refs it creates carry the job
 * id and the task name.
 */
public class TaskModel implements EntityRefFactory {

   /** Who runs the task: the task service's executors, or an activity of its own. */
   public enum TaskOwner {
      ACTIVITIES, TASK_SERVICE
   }

   private BaseObjectId id;
   private BaseObjectId jobId;
   private BaseObjectId orgId;
   private String orgName;
   private BaseObjectId userId;
   private String userName;
   private BaseObjectId targetId;
   private String targetType;
   private String component;
   private String taskName;
   private String operation;
   private int cellId;
   private Map<String, Object> paramsMap;
   private TaskStatus status;
   private boolean retriable;
   private TaskOwner owner;
   /**
    * Starts as an empty set and has no setter; getBusyObjects hands out this same set, so callers
    * add and remove busy objects through it. Being a HashSet, membership follows BusyObjectModel's
    * equals and hashCode.
    */
   private Set<BusyObjectModel> busyObjects = new HashSet<BusyObjectModel>();

   /** A ref to the task: the job id, the task entity type and the task name. */
   public EntityRef createEntityRef() {
      return createEntityRef("com.vmware.vcloud.entity.task");
   }

   @Override
   public EntityRef createEntityRef(String type) {
      // A task not yet tied to a job still gets a ref: with jobId null the ref's id is null, e.g.
      // new EntityRef(null, type, "deploy") for a task named deploy. The type argument is passed
      // through unchanged, so callers may ask for a ref of another entity type.
      return new EntityRef(jobId == null ? null : jobId.getId(), type, taskName);
   }

   public BaseObjectId getId() {
      return id;
   }

   public BaseObjectId getJobId() {
      return jobId;
   }

   public void setJobId(BaseObjectId jobId) {
      this.jobId = jobId;
   }

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public String getOrgName() {
      return orgName;
   }

   public void setOrgName(String orgName) {
      this.orgName = orgName;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public BaseObjectId getTargetId() {
      return targetId;
   }

   public void setTargetId(BaseObjectId targetId) {
      this.targetId = targetId;
   }

   public String getTargetType() {
      return targetType;
   }

   public void setTargetType(String targetType) {
      this.targetType = targetType;
   }

   public String getComponent() {
      return component;
   }

   public void setComponent(String component) {
      this.component = component;
   }

   public String getTaskName() {
      return taskName;
   }

   public void setTaskName(String taskName) {
      this.taskName = taskName;
   }

   public String getOperation() {
      return operation;
   }

   public void setOperation(String operation) {
      this.operation = operation;
   }

   public int getCellId() {
      return cellId;
   }

   public void setCellId(int cellId) {
      this.cellId = cellId;
   }

   public Map<String, Object> getParamsMap() {
      return paramsMap;
   }

   /**
    * Stores the caller's map itself, so later changes made through either reference are seen by
    * both.
    */
   public void setParamsMap(Map<String, Object> paramsMap) {
      this.paramsMap = paramsMap;
   }

   public TaskStatus getStatus() {
      return status;
   }

   public void setStatus(TaskStatus status) {
      this.status = status;
   }

   public boolean isRetriable() {
      return retriable;
   }

   public void setRetriable(boolean retriable) {
      this.retriable = retriable;
   }

   public void setOwner(TaskOwner owner) {
      this.owner = owner;
   }

   public Set<BusyObjectModel> getBusyObjects() {
      return busyObjects;
   }

   @Override
   public String toString() {
      // Prints only jobId, taskName, status and the target as targetType:targetId; a task with no
      // target set prints target=null:null, and params and user details are left out.
      return "TaskModel [jobId=" + jobId + ", taskName=" + taskName + ", status=" + status + ", target=" + targetType
            + ":" + targetId + "]";
   }
}
