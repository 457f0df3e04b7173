/*
 * Mutable settings for one endpoint: its name, an optional organization, an enabled flag, the
 * timeout length, two messages and a CalloutTimeoutAction. toString prints only the id and name,
 * and CalloutCollaborationModel.toString reads the endpoint only through getName.
 */
package com.vmware.vcloud.common.model.callout;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An external service that holds tasks before they run. An endpoint with an organization id
 * applies to that organization's tasks only; one without applies to every organization (a global
 * endpoint). Only enabled endpoints take part, for the task operations they are bound to.
 */
public class CalloutEndpointModel {

   /**
    * Has a getter only; CalloutTaskBindingModel compares bindings by this id, so two endpoint
    * objects with the same id count there as the same endpoint.
    */
   private BaseObjectId id;
   private String name;
   private BaseObjectId orgId;
   private boolean enabled;
   /**
    * A long count of milliseconds that defaults to 0; this class does not check for zero or
    * negative values.
    */
   private long timeoutInMilliseconds;
   private String pendingStatusMessage;
   private String timeoutMessage;
   /**
    * Null until set, in which case the endpoint has no timeout action recorded.
    */
   private CalloutTimeoutAction timeoutAction;

   public BaseObjectId getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public long getTimeoutInMilliseconds() {
      return timeoutInMilliseconds;
   }

   public String getPendingStatusMessage() {
      return pendingStatusMessage;
   }

   public String getTimeoutMessage() {
      return timeoutMessage;
   }

   public CalloutTimeoutAction getTimeoutAction() {
      return timeoutAction;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setTimeoutInMilliseconds(long timeoutInMilliseconds) {
      this.timeoutInMilliseconds = timeoutInMilliseconds;
   }

   public void setPendingStatusMessage(String pendingStatusMessage) {
      this.pendingStatusMessage = pendingStatusMessage;
   }

   public void setTimeoutMessage(String timeoutMessage) {
      this.timeoutMessage = timeoutMessage;
   }

   public void setTimeoutAction(CalloutTimeoutAction timeoutAction) {
      this.timeoutAction = timeoutAction;
   }

   @Override
   public String toString() {
      return "CalloutEndpoint[id=" + id + ", name=" + name + "]";
   }
}
