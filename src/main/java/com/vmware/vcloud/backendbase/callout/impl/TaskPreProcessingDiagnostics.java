package com.vmware.vcloud.backendbase.callout.impl;

import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;

/**
 * Diagnostic log for task pre processing.
 */
public class TaskPreProcessingDiagnostics {
    /**
     * 60 * 60 = 3600 seconds, the window for the *_LAST_HOUR rate counters.
     */
    private static final long INTERVAL_SECONDS = 60 * 60l; // 1hr

    private static final String ABORTED_LAST_HOUR = "aborted";
    private static final String FAILED_LAST_HOUR = "failed";
    private static final String RESUMED_LAST_HOUR = "resumed";
    private static final String ACTIVE_LAST_HOUR = "active";
    private static final String EXPIRED_LAST_HOUR = "expired";
    private static final String TOTAL_EXPIRED = "totalExpired";
    private static final String TOTAL_ACTIVE = "totalActive";

    private DiagnosticsLogger diagnostics;

    /**
     * Creates TaskPreProcessingDiagnostics.
     *
     * @param endpointName endpoint name
     */
    public TaskPreProcessingDiagnostics(String endpointName) {
        // One diagnostics logger per endpoint name.
        diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.TASK_PRE_PROCESSING, endpointName);
    }

    /**
     * Increments total and cumulative last hour statistics for active.
     */
    public void logActive() {
        // TOTAL_ACTIVE is a plain cumulative count. ACTIVE_LAST_HOUR is only rate-measured once
        // initCounters has enabled it.
        diagnostics.increment(TOTAL_ACTIVE);
        diagnostics.increment(ACTIVE_LAST_HOUR);
    }

    /**
     * Increments cumulative last hour statistics for resumed.
     */
    public void logResumed() {
        diagnostics.increment(RESUMED_LAST_HOUR);
    }

    /**
     * Increments cumulative last hour statistics for failed.
     */
    public void logFailed() {
        diagnostics.increment(FAILED_LAST_HOUR);
    }

    /**
     * Increments cumulative last hour statistics for aborted.
     */
    public void logAborted() {
        diagnostics.increment(ABORTED_LAST_HOUR);
    }

    /**
     * Increments total and cumulative last hour statistics for expired.
     */
    public void logExpired() {
        diagnostics.increment(TOTAL_EXPIRED);
        diagnostics.increment(EXPIRED_LAST_HOUR);
    }

    /**
     * Initializes diagnostic counters.
     */
    public void initCounters() {
        // Totals start at 0, and each last-hour key gets a 3600 s rate window. Resumed, failed and
        // aborted have no total counter.
        diagnostics.record(TOTAL_ACTIVE, 0l);
        diagnostics.record(TOTAL_EXPIRED, 0l);
        diagnostics.enableRateMeasurement(ACTIVE_LAST_HOUR, INTERVAL_SECONDS);
        diagnostics.enableRateMeasurement(ABORTED_LAST_HOUR, INTERVAL_SECONDS);
        diagnostics.enableRateMeasurement(FAILED_LAST_HOUR, INTERVAL_SECONDS);
        diagnostics.enableRateMeasurement(RESUMED_LAST_HOUR, INTERVAL_SECONDS);
        diagnostics.enableRateMeasurement(EXPIRED_LAST_HOUR, INTERVAL_SECONDS);
    }
}
