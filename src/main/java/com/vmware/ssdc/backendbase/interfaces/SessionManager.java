package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Date;
import java.util.Locale;

import org.springframework.security.core.context.SecurityContext;

/**
 * Sessions are addressed by string session ID. The manager also acts on them by user, or by user
 * and organization. Two limits are reported in minutes: an idle limit and an absolute limit
 * counted from login. getSessionAndUpdateAccess returns null for an unknown ID. An IP check passes
 * when the session recorded no address.
 */
public interface SessionManager 
{
	/**
	 * Create a new session for user with specific SecurityContext
	 * @param userId
	 * @param locale
	 * @param securityContext
	 * @return a new session
	 */
	public UserSession createSession(final BaseObjectId userId, final BaseObjectId loginOrganizationId, final Locale locale, final SecurityContext securityContext);
	
	/**
	 * Create a new session for user
	 * @param userId
	 * @param loginOrganizationId
	 * @return a new session
	 */
	public UserSession createSession(final BaseObjectId userId, final BaseObjectId loginOrganizationId, final Locale locale);
	
	/**
	 * @param sessionId
	 * @return the session for the given unique session id.
	 */
	public UserSession getSession(String sessionId);
	
	/**
	 * Get a user session by session ID and update last access time
	 * @param sessionId
	 * @param updateLastAccess TRUE to update last access time; FALSE to use old 
	 * @return the session if exists; NULL otherwise
	 */
	public UserSession getSessionAndUpdateAccess(String sessionId, boolean updateLastAccess);
	
	/**
	 * @return the maximum number of minutes a user need to be inactive before being automatically logged out.
	 */
	public int getMaxIdleSessionMinutes();
	
	/**
	 * 
	 * @return the maximum number of minutes a user can stay logged in.
	 */
	public int getMaxSessionMinutes();
	
	/**
	 * Invalidate the session for the given unique session id.
	 * @param sessionId
	 */
	public void invalidateSession(String sessionId);
	
	/**
	 * Invalidate the sessions for the given unique user id and organization id.
	 * @param userId
	 * @param orgId
	 */
	public void invalidateSessionByUserIdAndOrg(BaseObjectId userId, BaseObjectId orgId);
	
	/**
	 * 
	 * @param sessionId
	 * @return session start time for the given session id.
	 */
	public Date getSessionStartTime(String sessionId);

    /**
     * Check whether the IP address is valid in given user session
     *
     * @param userSession
     * @param ipAddress
     * @return TRUE if userSession contains no IP address OR equals to the IP address; 
     * FALSE otherwise
     */
    public boolean isSessionValidForClientIpAddress(final UserSession userSession, final String ipAddress);
    
    /**
     * Invalidate all the current sessions for the user
     * 
     * @param userId
     */
    public void invalidateSessions(final BaseObjectId userId);
}
