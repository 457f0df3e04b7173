/*
 * Status values stored in CalloutCollaborationModel.status and printed by name in its toString.
 */
package com.vmware.vcloud.common.model.callout;

/**
 * The state of one callout collaboration. A collaboration is created PENDING, becomes ACTIVE when
 * its endpoint is asked to look at the task, and ends RESUMED, ABORTED or FAILED.
 */
public enum CalloutCollaborationStatus {
   PENDING,
   ACTIVE,
   RESUMED,
   ABORTED,
   FAILED
}
