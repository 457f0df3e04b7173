/*
 * Immutable, package-private BlockedTaskEvent: both values are fixed at construction, and only
 * code in this package can create one.
 */
package com.vmware.vcloud.backendbase.management.system;

import java.net.URI;

/**
 * The release of a blocked task, with the message that came with it.
 */
class BlockedTaskEventImpl implements BlockedTaskEvent {

    private final URI taskURI;
    private final String message;

    /**
     * Stores both arguments as given, with no null check.
     */
    BlockedTaskEventImpl(URI taskURI, String message) {
        this.taskURI = taskURI;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public URI getTaskURI() {
        return taskURI;
    }

    @Override
    public String toString() {
        return "BlockedTaskEvent [taskURI=" + taskURI + ", message=" + message + "]";
    }
}
