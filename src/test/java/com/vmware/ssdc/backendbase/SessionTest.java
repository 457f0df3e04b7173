/*
 * Covers the life of user sessions through the session manager and the security service: logging
 * in, validating a token, updating the last access time, logging out, invalidating sessions per
 * user or per user and org, expiry after the idle limit, and the scheduled cleanup job. Sessions
 * come either from a real login or from rows inserted straight into the database with a back-dated
 * create and access time, which tests expiry without waiting. Reads of the stored access time
 * clear the thread's conversation first, so they see the database rather than objects held from
 * earlier calls on the same thread.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

import com.vmware.ssdc.backendbase.dao.impl.HibernateUserSessionDao;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.service.SecurityService;
import com.vmware.vcloud.common.model.UserSessionModel;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * User sessions: validating, updating, logging out, invalidating and the hourly cleanup.
 */
public class SessionTest {

   private static ISecurityManager securityManager;
   private static SessionManager sessionManager;
   private static SecurityService securityService;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      sessionManager = (SessionManager) TestProgram.start().getBean("sessionManager");
      securityService = (SecurityService) TestProgram.start().getBean("securityService");
      // UserTest.start also starts OrganizationTest, so the static helpers of both classes have
      // their security manager set.
      UserTest.start();
   }

   /**
    * The user name is read back from the user record; loginUser returns the session id used as the
    * token, and the context the login leaves behind is cleared in any case so it does not carry
    * into the caller's next step.
    */
   private static String login(IOrganization org, IOrganizationUser user) {
      String name = securityManager.findUserById(user.getMemberId()).getUsername();
      try {
         return securityService.loginUser(name, UserTest.PASSWORD, org.getName(), "127.0.0.1", null, Locale.US);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /** A stored session of the user, created and last used the given minutes ago. */
   private static String storedSession(IOrganizationUser user, int minutesAgo) {
      // Negative minutes move the time back, e.g. 10 gives a time ten minutes before now; the
      // session id is read from the model after the insert.
      Date then = DateUtils.addMinutes(new Date(), -minutesAgo);
      UserSessionModel model = new UserSessionModel();
      model.setUserId(user.getMemberId());
      model.setLoginOrgId(user.getOrganizationId());
      model.setCreateTime(then);
      model.setLastAccessTime(then);
      new HibernateUserSessionDao().insert(model);
      return model.getSessionId();
   }

   /**
    * Gives null once the session row is gone, which the expiry and cleanup tests test for.
    */
   private static Date lastAccessInDb(String sessionId) {
      ConversationFactory.clearThreadLocal();
      UserSessionModel model = new HibernateUserSessionDao().get(sessionId);
      return model == null ? null : model.getLastAccessTime();
   }

   @Test
   public void validateUpdateAndLogOut() {
      IOrganization org = OrganizationTest.createOrg("session-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "session-");
      String sessionId = login(org, user);
      try {
         // A token validates even from another address and installs the user's context; an unknown
         // or null token gives false rather than an exception.
         assertTrue(securityService.validateAuthenticationToken(sessionId, "127.0.0.2", true));
         assertEquals(user.getMemberId(), securityManager.getSecurityContext().getUserId());
         assertFalse(securityService.validateAuthenticationToken("no-such-session", "127.0.0.1", true));
         assertFalse(securityService.validateAuthenticationToken(null, "127.0.0.1", true));
      } finally {
         securityManager.clearSecurityContext();
      }

      // a session read back from the database (another cell) writes its access time at once
      String stored = storedSession(user, 10);
      Date before = lastAccessInDb(stored);
      // Reading the stored session moves its database access time past the back-dated one.
      assertNotNull(sessionManager.getSessionAndUpdateAccess(stored, true));
      assertTrue(lastAccessInDb(stored).after(before));
      // a cached session flushed less than 5 minutes ago is updated in memory only
      Date created = lastAccessInDb(sessionId);
      // The logged-in session gets a newer access time on the returned object, while the database
      // keeps the value read just before.
      UserSession cached = sessionManager.getSessionAndUpdateAccess(sessionId, true);
      assertTrue(cached.getSessionLastAccess().after(created));
      assertEquals(created, lastAccessInDb(sessionId));

      // After logout the session can no longer be found and its token no longer validates.
      securityService.logoutUser(sessionId, "127.0.0.1");
      assertNull(sessionManager.getSession(sessionId));
      assertFalse(securityService.validateAuthenticationToken(sessionId, "127.0.0.1", true));
      securityManager.clearSecurityContext();
   }

   @Test
   public void expiredSessionIsRefusedAndRemoved() {
      IOrganization org = OrganizationTest.createOrg("expired-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "expired-");
      // One minute past the idle limit, getSession still returns the session but marks it expired
      // and removes its row, so a second lookup gives null.
      String idle = storedSession(user, sessionManager.getMaxIdleSessionMinutes() + 1);
      UserSession session = sessionManager.getSession(idle);
      assertTrue(session.isExpired());
      assertNull(lastAccessInDb(idle));
      assertNull(sessionManager.getSession(idle));
      String other = storedSession(user, sessionManager.getMaxIdleSessionMinutes() + 1);
      // A second expired session is also refused by validation, here with a null address.
      assertFalse(securityService.validateAuthenticationToken(other, null, true));
   }

   @Test
   public void invalidateUserSessions() {
      IOrganization org = OrganizationTest.createOrg("invalidate-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "invalidate-");
      IOrganizationUser other = UserTest.createUser(org.getOrganizationId(), "keep-");
      String first = login(org, user);
      String second = login(org, user);
      String kept = login(org, other);
      // invalidateSessions ends every session of the user, both logins here, and leaves another
      // user's session alone; the user-and-org variant then ends that one too.
      sessionManager.invalidateSessions(user.getMemberId());
      assertNull(sessionManager.getSession(first));
      assertNull(sessionManager.getSession(second));
      assertNotNull(sessionManager.getSession(kept));
      sessionManager.invalidateSessionByUserIdAndOrg(other.getMemberId(), org.getOrganizationId());
      assertNull(sessionManager.getSession(kept));
      // A session ended by invalidation no longer validates.
      assertFalse(securityService.validateAuthenticationToken(first, "127.0.0.1", true));
   }

   @Test
   public void hourlyCleanupRemovesStaleSessions() throws Exception {
      Scheduler scheduler = (Scheduler) TestProgram.start().getBean("scheduler");
      // The cleanup trigger repeats every hour (3600000 ms) without end.
      SimpleTrigger trigger = (SimpleTrigger) scheduler.getTrigger("sessionGarbageCollection", Scheduler.DEFAULT_GROUP);
      assertEquals(3600000L, trigger.getRepeatInterval());
      assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, trigger.getRepeatCount());

      IOrganization org = OrganizationTest.createOrg("cleanup-");
      IOrganizationUser user = UserTest.createUser(org.getOrganizationId(), "cleanup-");
      // Ten minutes past the idle limit against one minute old: only the first should be removed.
      String stale = storedSession(user, sessionManager.getMaxIdleSessionMinutes() + 10);
      String fresh = storedSession(user, 1);
      // triggerJob fires the job on a scheduler thread, so the loop polls every 100 ms, at most
      // 100 times (about ten seconds), until the stale row is gone.
      scheduler.triggerJob("sessionGarbageCollection", Scheduler.DEFAULT_GROUP);
      for (int i = 0; i < 100 && lastAccessInDb(stale) != null; i++) {
         Thread.sleep(100);
      }
      assertNull(lastAccessInDb(stale));
      assertNotNull(lastAccessInDb(fresh));
   }
}
