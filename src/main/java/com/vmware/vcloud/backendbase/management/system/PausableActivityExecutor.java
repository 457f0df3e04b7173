package com.vmware.vcloud.backendbase.management.system;

/**
 * Represents an executor that can be placed into standby mode and then
 * resumed, and that reports how many activities are running.
 *
 */
interface PausableActivityExecutor {

    boolean isStandby();

    void resume();

    void standby();

    /**
     * Added to the count of executing Quartz jobs in SchedulerControllerMBean.getJobCount.
     */
    int getRunningActivityCount();

}
