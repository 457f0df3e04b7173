package com.vmware.vcloud.backendbase.callout;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.EventHandler;
import com.vmware.vcloud.common.event.EventHandlerException;

/**
 * Abstract superclass for CalloutEventHandlers.
 */
@Deprecated
public abstract class AbstractCalloutEventHandler implements EventHandler {

    /**
     * Protected because only subclasses construct this handler.
     */
    protected AbstractCalloutEventHandler() {
    }

    /**
     * Every event is ignored here. The on* hooks below are also empty, so a subclass overrides
     * only the hooks it needs.
     */
    @Override
    public void handleEvent(Event event) throws EventHandlerException {
        /* Ignore Events */
    }

    /**
     * Handles collaboration activations.
     *
     * @param collaboration
     *     collaboration reference
     */
    protected void onCollaborationActive(EntityRef collaboration) throws EventHandlerException {
    }

    /**
     * Handles collaboration resumptions.
     *
     * @param collaboration
     *     collaboration reference
     * @param isTimeout
     *     is event caused by a time out.
     */
    protected void onCollaborationResumed(EntityRef collaboration, boolean isTimeout)
        throws EventHandlerException {
    }

    /**
     * Handles collaboration aborts.
     *
     * @param collaboration
     *     collaboration reference
     * @param isTimeout
     *     is event caused by a time out.
     */
    protected void onCollaborationAborted(EntityRef collaboration, boolean isTimeout)
        throws EventHandlerException {
    }

    /**
     * Handles collaboration failures.
     *
     * @param collaboration
     *     collaboration reference
     * @param isTimeout
     *     is event caused by a time out.
     */
    protected void onCollaborationFailed(EntityRef collaboration, boolean isTimeout)
        throws EventHandlerException {
    }

}
