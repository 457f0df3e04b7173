/*
 * Each run finds collaborations whose deadlines have passed and applies the callout manager's
 * timeout policy to each one under the system security context. Its collaborators come from the
 * scheduler context, where CalloutTimeoutPolicyConfig stored them by interface class name, and are
 * reloaded into fields at the start of every run. Collaborations due for abort or fail are handled
 * before those due for resume, and the resume query is also given a rate read from configuration.
 * Because this is a StatefulJob, Quartz does not run two executions of it at once.
 */
package com.vmware.vcloud.backendbase.callout.impl;

import com.vmware.ssdc.backendbase.callout.dao.CalloutCollaborationDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.vcloud.backendbase.callout.CalloutManager;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.model.callout.CalloutCollaborationModel;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.StatefulJob;

/**
 * A job that applies time out policy to expired collaborations.
 */
public class CalloutTimeoutPolicyJob implements StatefulJob {

    private static final Logger logger = LoggerHelper.getLogger(CalloutTimeoutPolicyJob.class.getName());
    /**
     * These fields are set at the start of execute and are used by retrieveExpiredCollaborations
     * and getResumeRate, so those helpers must only run after the lookups.
     */
    private CalloutManager calloutManager;
    private CalloutCollaborationDao collaborationDao;
    private ISecurityManager securityManager;
    private ConfigurationService configService;

    /**
     * Fallback value passed to the configuration service when RESUME_RATE_KEY has no value.
     */
    static final int RESUME_RATE_DEFAULT = 1000;
    static final String RESUME_RATE_KEY = "blockingTasks.timeoutResumeRate";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            calloutManager = getCalloutManager(jobExecutionContext);
            collaborationDao = getDao(jobExecutionContext);
            securityManager = getSecurityManager(jobExecutionContext);
            configService = getConfigurationService(jobExecutionContext);

            Collection<CalloutCollaborationModel> all = retrieveExpiredCollaborations();
            for (CalloutCollaborationModel c : all) {
                try {
                    // The security context is set for each collaboration and cleared in finally.
                    // Each policy call therefore runs as system, and no context is left on the
                    // worker thread, even after a failure.
                    securityManager.setSystemSecurityContext();
                    calloutManager.applyTimeoutPolicy(c);
                } catch (Throwable e) {
                    // Catching Throwable for each item stops one bad collaboration from halting
                    // the rest of the batch. The failure is only logged.
                    logger.error(e, "Can not apply timeout policy for {0}", c);
                } finally {
                    securityManager.clearSecurityContext();
                }
            }
        } catch (SchedulerException e) {
            logger.error(e, "Error retrieving scheduler context.");
            // Only the context lookups throw SchedulerException, so no collaboration has been
            // processed yet. The true flag asks Quartz to refire the job immediately.
            throw new JobExecutionException(e, true);
        }
    }

    /**
     * A key with nothing stored under it yields null here. The cast fails only if an object of
     * another type was stored under this class name.
     */
    CalloutCollaborationDao getDao(JobExecutionContext jobExecutionContext) throws SchedulerException {
        return (CalloutCollaborationDao) jobExecutionContext.getScheduler()
                .getContext()
                .get(CalloutCollaborationDao.class.getName());
    }

    CalloutManager getCalloutManager(JobExecutionContext jobExecutionContext) throws SchedulerException {
        return (CalloutManager) jobExecutionContext.getScheduler()
                .getContext()
                .get(CalloutManager.class.getName());
    }

    ISecurityManager getSecurityManager(JobExecutionContext jobExecutionContext) throws SchedulerException {
        return (ISecurityManager) jobExecutionContext.getScheduler()
                .getContext()
                .get(ISecurityManager.class.getName());
    }

    ConfigurationService getConfigurationService(JobExecutionContext jobExecutionContext) throws SchedulerException {
        return (ConfigurationService) jobExecutionContext.getScheduler()
                .getContext()
                .get(ConfigurationService.class.getName());
    }

    /**
     * Both queries share one timestamp, so the two sets are cut at the same instant. The results
     * are concatenated with abort/fail entries first and are not deduplicated, so a collaboration
     * returned by both queries appears twice.
     */
    private Collection<CalloutCollaborationModel> retrieveExpiredCollaborations() {
        final Date current = new Date();
        final Collection<CalloutCollaborationModel> expiredForAbortOrFail = collaborationDao
                .findExpiredCollaborationsForAbortOrFail(current);
        final int resumeRate = getResumeRate();
        logger.debug("Using {0} for {1}", resumeRate, RESUME_RATE_KEY);
        final Collection<CalloutCollaborationModel> expiredForResume = collaborationDao
                .findExpiredCollaborationsForResume(current, resumeRate);
        final Collection<CalloutCollaborationModel> all = new LinkedList<>();
        all.addAll(expiredForAbortOrFail);
        all.addAll(expiredForResume);
        return all;
    }

    private int getResumeRate() {
        // The rate is read on every run rather than cached in this class.
        return configService.getInteger(RESUME_RATE_KEY, RESUME_RATE_DEFAULT);
    }
}
