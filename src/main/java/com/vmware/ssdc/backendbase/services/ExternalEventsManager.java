/*
 * A single-method contract for posting an event built from creation parameters.
 */
package com.vmware.ssdc.backendbase.services;

import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;

/**
 * Receives the events that callers outside the server post.
 */
public interface ExternalEventsManager
{
    void post(EventCreationParams params);
}
