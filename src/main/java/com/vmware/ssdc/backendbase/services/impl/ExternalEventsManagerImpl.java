/*
 * Connects the ExternalEventsManager contract to ExternalEventBuilder. Each post creates a new
 * builder and dispatches the parameters. An EventDispatchException is converted into the API's
 * internal-server-error exception, so callers see one failure type.
 */
package com.vmware.ssdc.backendbase.services.impl;

import com.vmware.ssdc.backendbase.services.ExternalEventsManager;
import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;
import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.backendbase.event.ExternalEventBuilder;
import com.vmware.vcloud.common.event.EventDispatchException;

/**
 * Builds an event from the parameters an external service posted and hands it to the event
 * handlers (the audit log among them), outside any transaction of the caller.
 */
public class ExternalEventsManagerImpl implements ExternalEventsManager {

    /**
     * A handler failure becomes an InternalServerErrorException naming the event type.
     */
    @Override
    public void post(EventCreationParams params) {
        try {
            // A new builder on every call, so no builder state is shared between posts.
            new ExternalEventBuilder().postExternalEvent(params);
        } catch (EventDispatchException e) {
            // The dispatch exception is kept as the cause, and params.getType() fills the message
            // argument, so the error names the type of the event that failed.
            throw new InternalServerErrorException(e, MessageId.EVENT_DISPATCH_ERROR, params.getType());
        }
    }
}
