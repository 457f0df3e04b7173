/*
 * Pairs an endpoint with a task operation. Equality and hashing use the endpoint's id and the
 * operation, not the binding's own id, so a hash set of bindings holds each endpoint-operation
 * pair at most once.
 */
package com.vmware.vcloud.common.model.callout;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;

/**
 * Binds an endpoint to a task operation: tasks of that operation wait for the endpoint. Two
 * bindings are equal when they bind the same endpoint (by id) to the same operation.
 */
public class CalloutTaskBindingModel {

   private BaseObjectId id;
   private CalloutEndpointModel endpoint;
   private TaskOperation taskOperation;

   /**
    * The package-private no-argument constructor leaves every field null.
    */
   CalloutTaskBindingModel() {
   }

   public CalloutTaskBindingModel(CalloutEndpointModel endpoint, TaskOperation taskOperation) {
      this.endpoint = endpoint;
      this.taskOperation = taskOperation;
   }

   public TaskOperation getTaskOperation() {
      return taskOperation;
   }

   private BaseObjectId getEndpointId() {
      return endpoint == null ? null : endpoint.getId();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof CalloutTaskBindingModel)) {
         return false;
      }
      CalloutTaskBindingModel other = (CalloutTaskBindingModel) o;
      BaseObjectId endpointId = getEndpointId();
      // Operations are compared by reference with ==; two bindings whose endpoints are missing or
      // have null ids match on the operation alone.
      return taskOperation == other.taskOperation
            && (endpointId == null ? other.getEndpointId() == null : endpointId.equals(other.getEndpointId()));
   }

   @Override
   public int hashCode() {
      BaseObjectId endpointId = getEndpointId();
      // For example, an endpoint id hashing to 2 and an operation hashing to 5 give 31*2+5 = 67; a
      // null part contributes 0.
      return 31 * (endpointId == null ? 0 : endpointId.hashCode())
            + (taskOperation == null ? 0 : taskOperation.hashCode());
   }
}
