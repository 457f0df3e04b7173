/*
 * One operation that takes everything in an EventCreationParams and returns nothing.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;

/**
 * Posts events on behalf of external services.
 */
public interface EventService {

   void postEvent(EventCreationParams params);
}
