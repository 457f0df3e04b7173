/*
 * Contract mapping a task reference to the state of its pre-processing.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * Decides whether a task must wait for something (for example an external callout) before it
 * runs, and reports the outcome of that wait.
 */
public interface TaskPreProcessor {

    /**
     * NOT_NEEDED and STILL_NEEDED say whether a wait applies; the other three name how a wait
     * ended.
     */
    enum PreProcessingState {
        NOT_NEEDED, STILL_NEEDED, ABORTED, FAILED, RESUMED
    }

    /**
     * The pre-processing state of the task whose job id is the id of taskRef.
     */
    PreProcessingState getPreProcessingState(EntityRef taskRef);
}
