package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Collections;
import java.util.Set;

/**
 * This filter allow users to access task operations based on either owning the task, being an
 * admin of the task's organization, or their rights on the object the task applies to.
 */
public class TaskOperationsFilter extends AbstractOrgOperationsFilter<TaskOperationsFilterData> {

   private final OperationsManager operationsManager;

   public TaskOperationsFilter(OperationsManager operationsManager) {
      this.operationsManager = operationsManager;
   }


   /**
    * Returns a set of read-only operations for the view task right. Meant to allowed a user to
    * perform read-only operations on a task.
    */
   public Set<Operation> getReadOnlyOperations() {
      return getAclManager()
            .getOperationsForSharingRoles(Collections.singleton(Constants.SHARING_READ_ROLE_ID));
   }

   /**
    * Returns a set of full-control only operations that is for the full control only but not the
    * change.
    */
   public Set<Operation> getFullControlOnlyOperations() {
      Set<Operation> fullControl = getAclManager()
            .getOperationsForSharingRoles(Collections.singleton(Constants.SHARING_FULL_ROLE_ID));
      Set<Operation> change = getAclManager()
            .getOperationsForSharingRoles(Collections.singleton(Constants.SHARING_CHANGE_ROLE_ID_LM));
      // Keeps only the operations granted by full control and not by change, so holding change
      // rights alone never allows cancelling.
      fullControl.removeAll(change);
      return fullControl;
   }


   /**
    * The owner of the task and admins of its organization keep all session operations. Other
    * users may only view or cancel the task if they have the matching rights on the task target
    * object.
    *
    * TASK_UPDATE is always disabled for tasks of services in the com.vmware.vcloud namespace.
    */
   @Override
   public OperationSet filterAuthorized(TaskOperationsFilterData data,
         SecurityContext securityContext) {
      OperationSet taskOps = super.filterAuthorized(data, securityContext);
      String serviceName = data.getServiceName();
      // This runs before the owner and admin checks, so TASK_UPDATE stays disallowed even for the
      // task owner and org admins. The service name must not be null.
      if (serviceName.startsWith("com.vmware.vcloud")) {
         // Disallow any task-update permission for tasks from the com.vmware.vcloud namespace
         taskOps.disallow(Operation.TASK_UPDATE);
      }
      // The owner and organization admins get the session operations without any check on the
      // target object.
      if (BaseObjectId.from(data.getOwner()).equals(securityContext.getUserId())) {
         return taskOps;
      }
      if (isControlAdmin(securityContext, data.getOrgId())) {
         return taskOps;
      }
      // With no target, the session operations are returned as they are, TASK_VIEW and TASK_CANCEL
      // included.
      if (data.getTarget() != null) {
         // If there are rights on the task target then there are rights to the task.
         OperationSet objectOpeations = operationsManager.getAuthorizedForEntity(data.getTarget());
         Set<Operation> readOnly = getReadOnlyOperations();
         Set<Operation> fullControl = getFullControlOnlyOperations();
         // Viewing needs at least one read-role operation on the target. Cancelling needs at least
         // one operation that only full control grants.
         if (!containsAny(objectOpeations, readOnly)) {
            taskOps.disallow(Operation.TASK_VIEW);
         }
         if (!containsAny(objectOpeations, fullControl)) {
            taskOps.disallow(Operation.TASK_CANCEL);
         }
      }
      return taskOps;
   }

   /**
    * True as soon as any needle is allowed in the haystack. An empty needles set always yields
    * false.
    */
   protected boolean containsAny(OperationSet haystack, Set<Operation> needles) {
      for (Operation o : needles) {
         if (haystack.isOperationAllowed(o)) {
            return true;
         }
      }
      return false;
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.TASK;
   }

}
