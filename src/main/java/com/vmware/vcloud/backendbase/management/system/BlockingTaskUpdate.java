/*
 * Immutable, serializable update about a blocked task, and the payload that the JMS adapter sends
 * as an object message. It holds a required task reference, a free-text message and a status.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

import java.io.Serializable;

public class BlockingTaskUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Status values offered to callers; the constructor does not check status against them and
     * accepts null.
     */
    public static final String RESUMED = "RESUMED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private final EntityRef taskRef;
    private final String message;
    private final String status;

    public BlockingTaskUpdate(final EntityRef taskRef, final String message, final String status) {

        if (taskRef == null) {
            throw new IllegalArgumentException("taskRef cannot be null");
        }

        this.taskRef = taskRef;
        this.message = message;
        this.status = status;
    }

    public EntityRef getTaskRef() {

        return taskRef;
    }

    public String getMessage() {

        return message;
    }

    public String getStatus() {

        return status;
    }

    @Override
    public String toString() {

        // Gives taskRef:message and leaves status out.
        return taskRef.toString() + ":" + message;
    }

}
