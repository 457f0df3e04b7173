/*
 * Maps an event's success flag to the integer status stored with its audit record: a missing flag
 * gives UNKNOWN (0), true gives SUCCESS (2), and false gives FAILURE (3).
 */
package com.vmware.vcloud.backendbase.audit;

// represents possible statuses for audit events
public enum AuditEventStatus {
    UNKNOWN(0),
    SUCCESS(2),
    FAILURE(3);

    final int statusCode;

    AuditEventStatus(int newStatusCode) {
        statusCode = newStatusCode;
    }


    public int getStatusCode() {
        return statusCode;
    }
}
