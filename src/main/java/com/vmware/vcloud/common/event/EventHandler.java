/*
 * Called on the posting thread; a thrown exception does not stop the other handlers.
 */
package com.vmware.vcloud.common.event;

/**
 * Receives the events posted through {@link EventHelper}.
 */
public interface EventHandler {

   void handleEvent(Event event) throws EventHandlerException;
}
