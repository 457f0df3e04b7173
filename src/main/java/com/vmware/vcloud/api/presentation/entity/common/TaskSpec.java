package com.vmware.vcloud.api.presentation.entity.common;

import java.util.Collection;
import java.util.Date;

/**
 * A task as clients see it: its reference (the spec's entity ref), status, the object it works
 * on (owner, or an external owner), organization, user and org member, the service and the
 * operation (its name, and the localized text), times, progress, details and error, the
 * entities it holds busy, and the pending pre-processor request if any.
 */
public class TaskSpec extends AccessControllableEntity {

   private static final long serialVersionUID = 1L;

   private TaskStatus status;
   private EntityRef owner;
   private ExternalObjectEntityRef externalOwner;
   private EntityRef organization;
   private EntityRef user;
   private EntityRef orgMember;
   private String serviceName;
   private String operationName;
   private String operation;
   private String objectTypeFull;
   private Date startTime;
   private Date stopTime;
   private Date expiryTime;
   private Integer progress;
   private String details;
   private TaskError error;
   private boolean cancelRequested;
   private Collection<EntityRef> busyEntities;
   private EntityRef preProcessorRequest;
   private String preProcessRequestTypeName;

   public TaskSpec() {
   }

   public TaskSpec(EntityRef task, TaskStatus status, EntityRef owner) {
      setEntityRef(task);
      this.status = status;
      this.owner = owner;
   }

   public TaskStatus getStatus() {
      return status;
   }

   public void setStatus(TaskStatus status) {
      this.status = status;
   }

   public EntityRef getOwner() {
      return owner;
   }

   public void setOwner(EntityRef owner) {
      this.owner = owner;
   }

   public ExternalObjectEntityRef getExternalOwner() {
      return externalOwner;
   }

   public void setExternalOwner(ExternalObjectEntityRef externalOwner) {
      this.externalOwner = externalOwner;
   }

   public EntityRef getOrganization() {
      return organization;
   }

   public void setOrganization(EntityRef organization) {
      this.organization = organization;
   }

   public EntityRef getUser() {
      return user;
   }

   public void setUser(EntityRef user) {
      this.user = user;
   }

   public EntityRef getOrgMember() {
      return orgMember;
   }

   public void setOrgMember(EntityRef orgMember) {
      this.orgMember = orgMember;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   public String getOperationName() {
      return operationName;
   }

   public void setOperationName(String operationName) {
      this.operationName = operationName;
   }

   public String getOperation() {
      return operation;
   }

   public void setOperation(String operation) {
      this.operation = operation;
   }

   public String getObjectTypeFull() {
      return objectTypeFull;
   }

   public void setObjectTypeFull(String objectTypeFull) {
      this.objectTypeFull = objectTypeFull;
   }

   public Date getStartTime() {
      return startTime;
   }

   public void setStartTime(Date startTime) {
      this.startTime = startTime;
   }

   public Date getStopTime() {
      return stopTime;
   }

   public void setStopTime(Date stopTime) {
      this.stopTime = stopTime;
   }

   public Date getExpiryTime() {
      return expiryTime;
   }

   public void setExpiryTime(Date expiryTime) {
      this.expiryTime = expiryTime;
   }

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }

   public String getDetails() {
      return details;
   }

   public void setDetails(String details) {
      this.details = details;
   }

   public TaskError getError() {
      return error;
   }

   public void setError(TaskError error) {
      this.error = error;
   }

   public boolean isCancelRequested() {
      return cancelRequested;
   }

   public void setCancelRequested(boolean cancelRequested) {
      this.cancelRequested = cancelRequested;
   }

   public Collection<EntityRef> getBusyEntities() {
      return busyEntities;
   }

   public void setBusyEntities(Collection<EntityRef> busyEntities) {
      this.busyEntities = busyEntities;
   }

   public EntityRef getPreProcessorRequest() {
      return preProcessorRequest;
   }

   public void setPreProcessorRequest(EntityRef preProcessorRequest) {
      this.preProcessorRequest = preProcessorRequest;
   }

   public String getPreProcessRequestTypeName() {
      return preProcessRequestTypeName;
   }

   public void setPreProcessRequestTypeName(String preProcessRequestTypeName) {
      this.preProcessRequestTypeName = preProcessRequestTypeName;
   }
}
