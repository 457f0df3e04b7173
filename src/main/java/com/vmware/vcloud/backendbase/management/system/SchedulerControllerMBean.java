/*
 * Management bean that treats the Quartz scheduler and the pausable activity executor as one unit.
 * It counts their running work together, puts both into standby or resumes both, and reports
 * inactive only when both are paused. Quartz SchedulerExceptions are rethrown as
 * IllegalStateException.
 */
package com.vmware.vcloud.backendbase.management.system;

import com.vmware.vcloud.scheduler.impl.ISchedulerControllerMBean;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MBean that can put the Quartz scheduler and the pausable activity executor
 * into standby mode and resume them.
 */
public class SchedulerControllerMBean implements
	ISchedulerControllerMBean {

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private PausableActivityExecutor pausableActivityExecutor;

    public int getJobCount() {
        try {
            // Adds the jobs the scheduler is executing now to the executor's running activities;
            // for example, 2 plus 3 gives 5.
            int schedulerCount = this.scheduler.getCurrentlyExecutingJobs().size();
            int activityExecutorCount = pausableActivityExecutor.getRunningActivityCount();
            return schedulerCount + activityExecutorCount;
        } catch (SchedulerException e) {
            throw new IllegalStateException("Unable to determine currently executing jobs", e);
        }
    }

    public void standby() {

        try {
            // The executor is paused before the scheduler, so if the scheduler call fails the
            // executor stays in standby.
            pausableActivityExecutor.standby();
            this.scheduler.standby();
        } catch (SchedulerException e) {
            throw new IllegalStateException("Unable to put scheduler in to standby mode", e);
        }
    }

    public void resume() {

        try {
            pausableActivityExecutor.resume();
            // In Quartz, start also brings a scheduler out of standby.
            this.scheduler.start();
        } catch (SchedulerException e) {
            throw new IllegalStateException("Unable to resume scheduler", e);
        }
    }

    public boolean isActive() {

        try {
            // Inactive needs all three: a started scheduler, in standby, with the executor also in
            // standby. A scheduler that was never started counts as active.
            if (this.scheduler.isStarted() && this.scheduler.isInStandbyMode()
                    && pausableActivityExecutor.isStandby()) {
                return false;
            }
            return true;
        } catch (SchedulerException e) {
            throw new IllegalStateException("Unable to determine scheduler state", e);
        }
    }

    /**
     * These package-level setters set the collaborators directly, as an alternative to autowiring.
     */
    final void setPausableActivityExecutor(
            PausableActivityExecutor pausableActivityExecutor) {

        this.pausableActivityExecutor = pausableActivityExecutor;
    }

    final void setScheduler(Scheduler scheduler) {

        this.scheduler = scheduler;
    }
}
