/*
 * Quartz job that deletes user sessions that are past either the absolute session lifetime or the
 * idle timeout. Each timeout is widened by a grace period first. execute hands the work to
 * ThreadContextExecutor, and innerExecute computes two cutoff dates, deletes in one transaction
 * and records the run time in the user sessions diagnostics.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.dao.impl.HibernateUserSessionDao;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.persist.Transaction;
import com.vmware.vcloud.common.persist.TransactionManager;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.StopWatch;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ExpiredSessionsCleanupJob implements Job {
    private static final Logger logger = LoggerHelper.getLogger(ExpiredSessionsCleanupJob.class.getName());

    /**
     * Grace periods in minutes, added to the configured absolute and idle timeouts before the
     * cutoffs are computed.
     */
    private static final int GRACE_PERIOD_FOR_REMOVING_EXPIRED_SESSIONS_MINUTES = 120;
    private static final int GRACE_PERIOD_FOR_REMOVING_IDLE_SESSIONS_MINUTES = 5;
    private static final String SESSION_CLEANUP_TIME = "sessionCleanupTime";

    public void execute(JobExecutionContext context) throws JobExecutionException {
        RunnableContext<Void> threadContext = new RunnableContext<Void>() {
            @Override
            public Void run() {
                innerExecute();
                return null;
            }
        };
        // The work runs through ThreadContextExecutor rather than being called straight from the
        // Quartz thread.
        ThreadContextExecutor.execute(threadContext);
    }

    private void innerExecute() {

        DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getRootLogger(ComponentType.USER_SESSIONS);
        // At most 100 timing samples are kept under this key.
        diagnostics.setMaxSamples(SESSION_CLEANUP_TIME, 100);
        StopWatch timer = diagnostics.createStopWatch(SESSION_CLEANUP_TIME, "session cleanup");
        timer.start();

        logger.debug("SessionGarbageCollectorJob: Starting.");

        Date now = new Date();
        // The int cast drops any fraction of a minute from the configured timeouts.
        int absoluteExpirationInMinutes = (int) DbConfig.Settings.GetAbsoluteSessionTimeout().getTotalMinutes();
        int idleSessionExpirationInMinutes = (int) DbConfig.Settings.GetDefaultSessionTimeout().getTotalMinutes();

        // If there is something wrong in session cleanup leave a grace period.
        absoluteExpirationInMinutes += GRACE_PERIOD_FOR_REMOVING_EXPIRED_SESSIONS_MINUTES;
        idleSessionExpirationInMinutes += GRACE_PERIOD_FOR_REMOVING_IDLE_SESSIONS_MINUTES;

        // For example, an absolute timeout of 720 minutes becomes 840, so the cutoff is now minus
        // 840 minutes. An idle timeout of 30 minutes becomes 35.
        Date creationExpirationDate = DateUtils.addMinutes(now, -absoluteExpirationInMinutes);
        Date idleExpirationDate = DateUtils.addMinutes(now, -idleSessionExpirationInMinutes);

        Transaction transaction = TransactionManager.beginTransaction();
        try {
            int deletedSessions = new HibernateUserSessionDao().deleteInvalidSessions(
                    creationExpirationDate, idleExpirationDate);
            logger.debug("Removed {0} expired sessions.", deletedSessions);
            transaction.commit();
        } finally {
            // Rolls back if commit was not reached and stops the timer even when the delete
            // throws.
            transaction.rollBackIfActive();
            timer.stop();
        }

        logger.debug("SessionGarbageCollectorJob: Done.");
    }

}
