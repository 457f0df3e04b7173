/*
 * Manages user sessions stored in a database through a DAO and cached in an Ehcache keyed by
 * session id. createSession inserts a row and caches the session. getSession reads the cache
 * first, falls back to the database, and checks both the idle and the absolute timeout, deleting
 * expired sessions from the database and the cache. getSessionAndUpdateAccess refreshes the last
 * access time in memory on every call but writes it to the database at most once per five-minute
 * window. Spring must inject the cache and scheduler before init schedules the hourly cleanup job.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.ssdc.backendbase.dao.UserSessionDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateUserSessionDao;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLogger;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.UserSessionModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.Transaction;
import com.vmware.vcloud.common.persist.TransactionManager;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.StopWatch;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContext;

public class SessionManagerImpl implements SessionManager {

    private static final String TOTAL_SESSIONS_COUNTER = "totalSessions";
    private static final String SESSIONS_UPDATE_TIME = "sessionUpdateTime";

    private static final Logger logger = LoggerHelper.getLogger(SessionManagerImpl.class.getName());
    private final UserSessionDao userSessionDao = new HibernateUserSessionDao();
    private Scheduler scheduler = null;
    /**
     * Holds UserSession objects under their session id; creation fills it after the database
     * insert, and invalidation clears it after the database delete.
     */
    private Cache cache;
    private static final int EXPIRED_SESSION_JOB_INTERVAL_HOURS = 1;

    /**
     * Interval between writing session access times to db while in-memory session
     * need to be updated more frequently
     */
    private static final int INTERVAL_FLUSH_LAST_ACCESS_MINUTES = 5;
    private static final int MAX_CLIENT_ADDRESS_SIZE = 64;

    private final DiagnosticsLogger diagnostics;


    @Required
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Starts the session counter at zero and keeps at most 100 timing samples for the access-time
     * writes recorded under sessionUpdateTime.
     */
    public SessionManagerImpl() {
        diagnostics = DiagnosticsLoggerFactory.getInstance().getRootLogger(ComponentType.USER_SESSIONS);
        diagnostics.record(TOTAL_SESSIONS_COUNTER, 0L);
        diagnostics.setMaxSamples(SESSIONS_UPDATE_TIME, 100);
    }

    @Required
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Must run after setScheduler; while the scheduler is still null this call throws
     * NullPointerException.
     */
    public void init() {
        scheduleExpiredSessionCleaningJob();
    }

    private void scheduleExpiredSessionCleaningJob() {
        try {
            SimpleTrigger trigger = new SimpleTrigger("sessionGarbageCollection",
                                                      Scheduler.DEFAULT_GROUP);
            // 1000 ms × 60 × 60 × 1 = 3,600,000 ms, so the job runs once an hour, starting now and
            // repeating without end.
            trigger.setRepeatInterval(1000 * 60 * 60 * EXPIRED_SESSION_JOB_INTERVAL_HOURS);
            trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
            trigger.setStartTime(new Date());
            JobDetail jobDetail = new JobDetail("sessionGarbageCollection",
                                                Scheduler.DEFAULT_GROUP,
                                                ExpiredSessionsCleanupJob.class);
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (ObjectAlreadyExistsException e) {
            logger.trace("Expired session clean up job already scheduled.");
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    public com.vmware.ssdc.backendbase.interfaces.UserSession createSession(BaseObjectId userId, BaseObjectId organizationId, Locale locale) {
        return createSession(userId, organizationId, locale, null);
    }

    /**
     * The row is committed before the session is cached. The finally block only rolls back when
     * the commit did not happen, so an insert failure propagates with no counter change and no
     * cache entry.
     */
    public com.vmware.ssdc.backendbase.interfaces.UserSession createSession(BaseObjectId userId, BaseObjectId organizationId, Locale locale, SecurityContext securityContext) {
        UserSessionModel userSessionModel = new UserSessionModel();

        userSessionModel.setUserId(userId);
        userSessionModel.setLoginOrgId(organizationId);
        Date now = new Date();
        userSessionModel.setCreateTime(now);
        userSessionModel.setLastAccessTime(now);
        userSessionModel.setLocale(locale);
        final Conversation conversation = ConversationFactory.getConversation();
        conversation.beginTransaction();
        try {
            userSessionDao.insert(userSessionModel);
            conversation.commitTransaction();
        }
        finally {
            conversation.rollBackTransactionIfActive();
        }

        diagnostics.increment(TOTAL_SESSIONS_COUNTER);
        // The session id used as the cache key is read from the model after the insert.
        UserSession session = convertModelToUserSession(userSessionModel, securityContext);
        // Recording the creation time as the last flush means access updates within the next five
        // minutes stay in memory.
        session.setLastFlushToDb(now);
        cache.put(new Element(session.getSessionId(), session));
        return session;
    }

    /**
     * Both paths return an expired session with its expired flag set, after removing it from the
     * database and the cache, so callers must check that flag. A null result means the id is in
     * neither place.
     */
    public com.vmware.ssdc.backendbase.interfaces.UserSession getSession(String sessionId) {
        Element element = cache.get(sessionId);
        if (element != null) {
            com.vmware.ssdc.backendbase.interfaces.UserSession userSession = (com.vmware.ssdc.backendbase.interfaces.UserSession) element.getValue();
            if (userSession != null) {
                // Validate cached session before return:
                // invalidate session if it has timed out
                if (isSessionExpired(userSession)) {
                    userSession.setExpired(true);
                    invalidateSession(sessionId);
                }
                return userSession;
            }
        }
        // Session not in cache, read from database
        UserSessionModel userSessionModel = userSessionDao.get(sessionId);
        if (userSessionModel == null) {
            return null;
        }
        UserSession userSession = convertModelToUserSession(userSessionModel);
        if (userSession != null) {
            cache.put(new Element(sessionId, userSession));
        }
        // Expiry is checked after caching, so invalidateSession removes the fresh cache entry
        // again.
        if (isSessionExpired(userSession)) {
            userSession.setExpired(true);
            invalidateSession(sessionId);
        }
        return userSession;
    }

    /**
     * Update the last access time of this session
     */
    private void updateLastAccess(UserSession userSession) {
        if (userSession.isExpired()) {
            return;
        }
        // update the access time
        Date now = new Date();
        userSession.setSessionLastAccess(now);

        // only flush DB access time periodically for performance reason
        Date lastFlush = userSession.getLastFlushToDb();
        // Example: with the last flush at 10:00, an access at 10:03 or at exactly 10:05 stays in
        // memory, because now must be strictly after 10:05. An access at 10:05:01 writes the row
        // and resets the flush time.
        if (lastFlush != null && !now.after(DateUtils.addMinutes(lastFlush, INTERVAL_FLUSH_LAST_ACCESS_MINUTES))) {
            // no need to flush
            return;
        }

        // The timer stops in the finally block even when the write fails. The flush time is then
        // left unchanged, so the next access tries the write again.
        StopWatch timer = diagnostics.createStopWatch("sessionUpdateTime", userSession.getSessionId());
        timer.start();
        try {
            final Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
                userSessionDao.updateSession(userSession.getSessionId(), now);
                conversation.commitTransaction();
            }
            finally {
                conversation.rollBackTransactionIfActive();
            }

            logger.trace("Session of user {0} updated", userSession.getUserId());
            userSession.setLastFlushToDb(now);
        }
        finally {
            timer.stop();
        }
    }

    public com.vmware.ssdc.backendbase.interfaces.UserSession getSessionAndUpdateAccess(String sessionId, boolean updateLastAccess) {
        UserSession userSession = getSession(sessionId);
        if (userSession == null) {
            return null;
        }
        if (updateLastAccess) {
            updateLastAccess(userSession);
        }
        return userSession;
    }

    /**
     * An empty or null stored address accepts any client. Otherwise the strings must match
     * exactly, so a null client address is rejected.
     */
    public boolean isSessionValidForClientIpAddress(com.vmware.ssdc.backendbase.interfaces.UserSession userSession, String clientIpAddress) {
        String expectedClientIpAddress = userSession.getClientIpAddress();
        if (StringUtils.isEmpty(expectedClientIpAddress)) {
            return true;
        }
        else {
            return StringUtils.equals(clientIpAddress, expectedClientIpAddress);
        }
    }

    /**
     * Taken from the DbConfig settings on each call and narrowed to int by the cast;
     * getMaxSessionMinutes does the same for the absolute limit.
     */
    public int getMaxIdleSessionMinutes() {
        return (int) DbConfig.Settings.GetDefaultSessionTimeout().getTotalMinutes();
    }

    public int getMaxSessionMinutes() {
        return (int) DbConfig.Settings.GetAbsoluteSessionTimeout().getTotalMinutes();
    }

    /**
     * The idle timeout is checked before the absolute one. Example: with a 30-minute idle limit, a
     * session last used at 09:00 is expired at 09:31, however far it is from its absolute limit. A
     * null session counts as not expired.
     */
    private boolean isSessionExpired(UserSession userSession) {
        if (userSession != null) {
            int absoluteTimeout = getMaxSessionMinutes();
            int slidingTimeout = getMaxIdleSessionMinutes();

            Date now = new Date();
            if (now.after(DateUtils.addMinutes(userSession.getSessionLastAccess(), slidingTimeout))) {
                // the session has timed out due to inactivity.
                logger.debug("Session of user {0} has timed out because of inactivity.", userSession.getUserId());
                return true;
            }

            // check for an absolute session timeout
            if (now.after(DateUtils.addMinutes(userSession.getSessionStart(), absoluteTimeout))) {
                // the session has timed out.
                logger.debug("Session of user {0} has timed out.", userSession.getUserId());
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty id is ignored. The row is deleted first inside a transaction, and only then
     * is the cache entry removed, so if the database step throws, the cache entry stays. The
     * lookup means deleteById runs only for an id that has a row.
     */
    public void invalidateSession(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }

        // Delete session from database first
        Transaction transaction = TransactionManager.beginTransaction();
        try {
            UserSessionModel sessionModel = userSessionDao.get(sessionId);
            if (sessionModel != null) {
                userSessionDao.deleteById(sessionId);
            }
            transaction.commit();
        }
        finally {
            transaction.rollBackIfActive();
        }

        // Delete session from cache
        cache.remove(sessionId);
    }

    private static UserSession convertModelToUserSession(UserSessionModel userSessionModel) {
        return convertModelToUserSession(userSessionModel, null);
    }

    /**
     * Copies the user, session id, login organization, start and last-access times, client address
     * and locale from the model; a null model gives null.
     */
    private static UserSession convertModelToUserSession(UserSessionModel userSessionModel, SecurityContext existingContext) {
        if (userSessionModel == null) {
            return null;
        }
        UserSession userSession = new UserSession();
        userSession.setUserId(userSessionModel.getUserId());
        userSession.setSessionId(userSessionModel.getSessionId());
        userSession.setLoginOrganizationId(userSessionModel.getLoginOrgId());
        userSession.setSessionStart(userSessionModel.getCreateTime());
        userSession.setSessionLastAccess(userSessionModel.getLastAccessTime());
        userSession.setClientIpAddress(userSessionModel.getClientIpAddress());
        userSession.setLocale(userSessionModel.getLocale());
        return userSession;
    }

    /**
     * getSession returns null for an unknown id, so this call then throws NullPointerException. A
     * session that has just expired still returns its start time.
     */
    public Date getSessionStartTime(String sessionId) {
        return getSession(sessionId).getSessionStart();
    }

    /**
     * Only the sessions listed by getActiveSessions leave the cache, and each of their models is
     * evicted from the DAO. The bulk delete by user id then runs in its own transaction.
     */
    public void invalidateSessions(BaseObjectId userId) {
        // Delete cache first
        List<UserSessionModel> activeSessions = userSessionDao.getActiveSessions(userId);
        for (UserSessionModel session : activeSessions) {
            cache.remove(session.getSessionId());
            userSessionDao.evict(session);
        }
        // Delete in database
        Transaction transaction = TransactionManager.beginTransaction();
        try {
            userSessionDao.deleteByUserId(userId);
            transaction.commit();
        }
        finally {
            transaction.rollBackIfActive();
        }
    }

    /**
     * Same steps as invalidateSessions, limited to the user's sessions for the given organization
     * id.
     */
    public void invalidateSessionByUserIdAndOrg(BaseObjectId userId, BaseObjectId orgId) {
        // Delete cache first
        List<UserSessionModel> activeSessions = userSessionDao.getActiveSessions(userId, orgId);
        for (UserSessionModel session : activeSessions) {
            cache.remove(session.getSessionId());
            userSessionDao.evict(session);
        }
        // Delete in database
        Transaction transaction = TransactionManager.beginTransaction();
        try {
            userSessionDao.deleteByUserIdAndOrgId(userId, orgId);
            transaction.commit();
        }
        finally {
            transaction.rollBackIfActive();
        }
    }
}
