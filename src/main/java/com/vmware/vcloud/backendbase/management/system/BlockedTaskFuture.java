/*
 * Waits on a single blocked-task event. An emitter delivers events to receive, which keeps only
 * the first event whose task URI matches and then unregisters itself. After that, isDone and get
 * report that event.
 */
package com.vmware.vcloud.backendbase.management.system;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Future implementation that can be registered with an event emitter to
 * receive an event and acts as a barrier for processing single events that
 * match a task URI.
 *
 */
public class BlockedTaskFuture implements Future<BlockedTaskEvent>,
        BlockedTaskEvent.Listener {

    private volatile BlockedTaskEvent event;
    private final URI taskURI;
    /**
     * Set once by the first matching receive; getAndSet lets only one caller win even when events
     * arrive on several threads at once.
     */
    private final AtomicBoolean processingBarrier = new AtomicBoolean(false);

    public BlockedTaskFuture(URI taskURI) {

        this.taskURI = taskURI;
    }

    /**
     * Cancellation is not supported, so the future finishes only by receiving a matching event.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {

        return false;
    }

    public boolean isCancelled() {

        return false;
    }

    public boolean isDone() {

        return event != null;
    }

    /**
     * Returns the event stored by receive, which is null until a matching event arrives.
     */
    public BlockedTaskEvent get() {

        return event;
    }

    public BlockedTaskEvent get(long timeout, TimeUnit unit) {

        return event;
    }

    public void receive(BlockedTaskEvent event,
            BlockedTaskEvent.Emitter emitter) {

        // Events for other tasks are ignored and leave the listener registered.
        if (taskURI.equals(event.getTaskURI())) {
            if (!processingBarrier.getAndSet(true)) {
                this.event = event;
                emitter.unregister(this);
            }
        }
    }

    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("BlockedTaskFuture [event=");
        builder.append(event);
        builder.append(", taskURI=");
        builder.append(taskURI);
        builder.append(", processing=");
        builder.append(processingBarrier);
        builder.append("]");
        return builder.toString();
    }
}
