/*
 * Event for a blocked task, carrying a message and the task's URI, with emitter and listener
 * contracts for delivering it.
 */
package com.vmware.vcloud.backendbase.management.system;

import java.net.URI;

public interface BlockedTaskEvent {

    public interface Emitter {

        void register(BlockedTaskEvent.Listener client);

        void unregister(BlockedTaskEvent.Listener client);
    }

    public interface Listener {

        /**
         * The emitter is passed in so that a listener can unregister itself.
         */
        void receive(BlockedTaskEvent event, BlockedTaskEvent.Emitter emitter);
    }

    public String getMessage();

    public URI getTaskURI();
}
