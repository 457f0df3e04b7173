/*
 * Endpoints are created or updated, then bound to task operations; collaborations are looked up by
 * reference, endpoint or task, and driven by resume, abort, fail, progress updates and the timeout
 * policy. The state-changing methods report a CalloutCollaborationProcessStatus, and those that
 * notify an endpoint's handler declare its checked exception.
 */
package com.vmware.vcloud.backendbase.callout;

import java.util.Collection;
import java.util.Set;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.common.model.callout.CalloutEndpointModel;

/**
 * Manages callout endpoints, their task-operation bindings and the collaborations through which
 * endpoints hold and release tasks.
 */
public interface CalloutManager {

    void createEndpoint(CalloutEndpointModel endpoint);

    void updateEndpoint(CalloutEndpointModel endpoint);

    /** Replaces the endpoint's bindings with one binding per given operation. */
    void setEndpointTaskBindings(CalloutEndpointModel endpoint, Set<TaskOperation> taskOperations);

    Set<TaskOperation> getEndpointTaskBindings(CalloutEndpointModel endpoint);

    CalloutEndpointModel findGlobalEndpointByName(String name);

    Collection<CalloutCollaborationModel> findActiveCollaborationsByEndpoint(CalloutEndpointModel endpoint);

    Collection<CalloutCollaborationModel> findNonPendingCollaborationsByEndpoint(CalloutEndpointModel endpoint);

    CalloutCollaborationModel findCollaboration(EntityRef ref);

    /** The task is given by its job reference; null when there is no such task. */
    CalloutCollaborationModel findCollaborationForTaskAndEndpoint(EntityRef taskRef, BaseObjectId endpointId);

    /**
     * Since the handler runs after the commit, an exception from these three methods can arrive
     * with the state change already made.
     */
    CalloutCollaborationProcessStatus resumeCollaboration(EntityRef ref, String message)
            throws CalloutCollaborationHandlerException;

    CalloutCollaborationProcessStatus abortCollaboration(EntityRef ref, String message)
            throws CalloutCollaborationHandlerException;

    CalloutCollaborationProcessStatus failCollaboration(EntityRef ref, String message)
            throws CalloutCollaborationHandlerException;

    /** Sets the job message of an active collaboration and, with a timeout, moves its expiration. */
    CalloutCollaborationProcessStatus updateProgress(EntityRef ref, String message, Long timeoutInMilliseconds);

    /** Resumes, aborts or fails an expired collaboration, as its endpoint's timeout action says. */
    void applyTimeoutPolicy(CalloutCollaborationModel collaboration) throws CalloutCollaborationHandlerException;
}
