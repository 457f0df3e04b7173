/*
 * Mutable record that links an endpoint, a task and a job with an order, a status from
 * CalloutCollaborationStatus, a message and three timestamps. createEntityRef exposes it under the
 * blocking-task entity type using the task's name, and toString prints the endpoint by name only,
 * or null when no endpoint is set.
 */
package com.vmware.vcloud.common.model.callout;

import java.util.Date;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Jobs;
import com.vmware.vcloud.common.model.tasks.TaskModel;

/**
 * One endpoint's hold on one task: the task waits until every collaboration of it, taken in
 * order (0, 1, ...), has been released. The expiration time is when the timeout policy of the
 * endpoint applies.
 */
public class CalloutCollaborationModel {

   /** The entity type of a collaboration (a blocking task) in references and events. */
   private static final String ENTITY_TYPE = "com.vmware.vcloud.entity.blockingTask";

   private BaseObjectId id;
   private CalloutEndpointModel endpoint;
   private TaskModel task;
   private Jobs job;
   /**
    * Plain int that defaults to 0, so a new collaboration is first in line until setOrder is
    * called; nothing here checks for duplicate or negative orders.
    */
   private int order;
   private CalloutCollaborationStatus status;
   private String message;
   private Date dateCreated;
   private Date dateLastUpdated;
   /**
    * Null means no expiration has been set; the Date is stored and returned by reference.
    */
   private Date expirationTime;

   public CalloutCollaborationModel() {
   }

   public BaseObjectId getId() {
      return id;
   }

   /**
    * A reference whose id is the collaboration id. Its name is the task's name (an operation
    * name), which the audit descriptions look up.
    */
   public EntityRef createEntityRef() {
      // The id and the task may each be null; either one becomes a null in the reference instead
      // of raising an exception.
      return new EntityRef(id == null ? null : id.toString(), ENTITY_TYPE,
            task == null ? null : task.getTaskName());
   }

   public CalloutEndpointModel getEndpoint() {
      return endpoint;
   }

   public void setEndpoint(CalloutEndpointModel endpoint) {
      this.endpoint = endpoint;
   }

   public TaskModel getTask() {
      return task;
   }

   public void setTask(TaskModel task) {
      this.task = task;
   }

   public void setJob(Jobs job) {
      this.job = job;
   }

   public int getOrder() {
      return order;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   public CalloutCollaborationStatus getStatus() {
      return status;
   }

   public void setStatus(CalloutCollaborationStatus status) {
      this.status = status;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public void setDateCreated(Date dateCreated) {
      this.dateCreated = dateCreated;
   }

   public Date getDateLastUpdated() {
      return dateLastUpdated;
   }

   public void setDateLastUpdated(Date dateLastUpdated) {
      this.dateLastUpdated = dateLastUpdated;
   }

   public Date getExpirationTime() {
      return expirationTime;
   }

   public void setExpirationTime(Date expirationTime) {
      this.expirationTime = expirationTime;
   }

   @Override
   public String toString() {
      // For example, an ACTIVE collaboration with order 1 whose endpoint is named "hold" prints
      // "CalloutCollaboration[id=..., endpoint=hold, order=1, status=ACTIVE, expires=...]".
      return "CalloutCollaboration[id=" + id + ", endpoint=" + (endpoint == null ? null : endpoint.getName())
            + ", order=" + order + ", status=" + status + ", expires=" + expirationTime + "]";
   }
}
