/*
 * Registers a Quartz job that runs CalloutTimeoutPolicyJob repeatedly, once every configured
 * number of minutes, starting at the moment init is called. Spring-style setters supply the
 * collaborators. init then checks them, stores them in the scheduler context under their interface
 * class names and schedules the job, which reads them back by those same keys. init must run after
 * every setter has been called, and a job already registered under the same name is only logged.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.vcloud.backendbase.callout.CalloutManager;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Required;

/**
 * Configures and schedules timeout detection job.
 */
public class CalloutTimeoutPolicyConfig {

    private Scheduler jobScheduler;
    private CalloutManager calloutManager;
    private CalloutCollaborationDao collaborationDao;
    private ISecurityManager securityManager;
    private ConfigurationService configurationService;
    /**
     * Period between job runs, in minutes. It is a primitive, so init cannot check whether it was
     * set, and an unset value stays 0.
     */
    private int repeatIntervalMinutes;

    private static final Logger logger = LoggerHelper.getLogger(CalloutTimeoutPolicyConfig.class
        .getName());

    /**
     * Injects dependencies.
     */
    @Required
    public void setJobScheduler(Scheduler scheduler) {
        jobScheduler = scheduler;
    }

    /**
     * Injects dependencies.
     */
    @Required
    public void setCalloutManager(CalloutManager calloutManager) {
        this.calloutManager = calloutManager;
    }

    /**
     * Injects dependencies.
     */
    @Required
    public void setCollaborationDao(CalloutCollaborationDao collaborationDao) {
        this.collaborationDao = collaborationDao;
    }

    /**
     * Injects dependencies.
     */
    @Required
    public void setSecurityManager(ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Injects dependencies.
     */
    @Required
    public void setRepeatIntervalMinutes(int repeatIntervalMinutes) {
        this.repeatIntervalMinutes = repeatIntervalMinutes;
    }

    /**
     * Injects dependencies.
     */
    @Required
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * Schedules job with given parameters.
     */
    public void init() throws SchedulerException {
        // Only the object collaborators are checked. A missing one fails with an unchecked
        // exception before anything touches the scheduler.
        if (jobScheduler == null || calloutManager == null || collaborationDao == null
            || securityManager == null || configurationService == null) {
            throw new IllegalStateException("Necessary dependencies have not been injected");
        }

        try {
            SimpleTrigger trigger = new SimpleTrigger("calloutPolicy", Scheduler.DEFAULT_GROUP);
            // Quartz expects milliseconds. The long literal keeps the multiplication in long
            // arithmetic, so 5 minutes becomes 5 * 60000 = 300000 ms.
            trigger.setRepeatInterval(repeatIntervalMinutes * 60000L);
            trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
            trigger.setStartTime(new Date());

            JobDetail jobDetail =
                new JobDetail("calloutPolicy", Scheduler.DEFAULT_GROUP, CalloutTimeoutPolicyJob.class);

            // Collaborators go into the scheduler context, keyed by interface class name, rather
            // than into the job detail. CalloutTimeoutPolicyJob looks them up with exactly these
            // keys, so renaming a key here breaks the job. They are stored before scheduleJob, so
            // they are written even when the job already exists.
            SchedulerContext context = jobScheduler.getContext();
            context.put(CalloutManager.class.getName(), calloutManager);
            context.put(CalloutCollaborationDao.class.getName(), collaborationDao);
            context.put(ISecurityManager.class.getName(), securityManager);
            context.put(ConfigurationService.class.getName(), configurationService);

            Date scheduledJobDate = jobScheduler.scheduleJob(jobDetail, trigger);
            logger.info("CalloutTimeoutPolicyJob scheduled to run every {0} min starting from {1}", repeatIntervalMinutes,
                scheduledJobDate);
        } catch (ObjectAlreadyExistsException e) {
            // Scheduling the same name and group twice, for example by a second init call, raises
            // this exception. It is logged and not rethrown, so init returns normally.
            logger.info("Callout timeout policy job already scheduled.");
        } catch (SchedulerException e) {
            // Any other scheduler failure, including failing to read the context, reaches the
            // caller of init as an unchecked exception.
            throw new IllegalStateException("Unable to schedule job for callout timeout policy.", e);

        }
    }
}
