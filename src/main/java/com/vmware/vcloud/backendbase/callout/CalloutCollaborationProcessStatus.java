/*
 * Only the first two are described as successes; the last three name a final state that was
 * already reached.
 */
package com.vmware.vcloud.backendbase.callout;

/**
 * The outcome of a request on a collaboration (resume, abort, fail, progress update).
 */
public enum CalloutCollaborationProcessStatus {
    /** The request was carried out. */
    SUCCEEDED,
    /** The request repeats one already carried out; it is accepted again. */
    RETRY_SUCCEEDED,
    /** No such collaboration, or it is not active yet. */
    NOT_FOUND,
    WAS_ALREADY_RESUMED,
    WAS_ALREADY_ABORTED,
    WAS_ALREADY_FAILED
}
