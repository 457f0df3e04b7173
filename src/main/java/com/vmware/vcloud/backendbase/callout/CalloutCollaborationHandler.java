/*
 * Each callback gets the collaboration model and may throw the checked
 * CalloutCollaborationHandlerException, which CalloutManager's resume, abort, fail and timeout
 * methods also declare.
 */
package com.vmware.vcloud.backendbase.callout;

import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;

/**
 * Tells one endpoint about its collaborations. The callout manager holds one handler per endpoint
 * name and calls it after each change has been committed.
 */
public interface CalloutCollaborationHandler {

    /** The collaboration is active: the endpoint is to look at the task and release it. */
    void onCollaborationActive(CalloutCollaborationModel collaboration) throws CalloutCollaborationHandlerException;

    /**
     * The three outcome callbacks share one shape; isTimeout lets the endpoint tell a change made
     * by the timeout policy from one that was requested directly.
     */
    void onCollaborationResumed(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException;

    void onCollaborationAborted(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException;

    void onCollaborationFailed(CalloutCollaborationModel collaboration, boolean isTimeout)
            throws CalloutCollaborationHandlerException;
}
