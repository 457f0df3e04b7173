package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * A wrapper for a login session for a user.
 * The information about this session needs to be persistent and a 
 * session can be reused across cells.
 * 
 */
public class UserSession implements Serializable 
{
	/**
	 * Sessions are persisted and reused across cells. Other cells must be able to read the
	 * serialized form, so keep this ID in step with incompatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String sessionId;
	private BaseObjectId userId;
	private BaseObjectId loginOrganizationId;
	/**
	 * Setters and getters store and return the caller's Date object itself. Mutating it afterwards
	 * changes the session's start or last-access time.
	 */
	private Date sessionStart;
	private Date sessionLastAccess;
	private Locale locale;
	/**
	 * Stays null until setLastFlushToDb is called, so null means the session has not been flushed
	 * yet.
	 */
	private Date lastFlushToDb = null;
	/**
	 * May be null. SessionManager documents a session with no IP address as valid for any client
	 * address.
	 */
	private String clientIpAddress;
	/**
	 * Defaults to false and changes only through setExpired. It is not derived from the start or
	 * last-access times here.
	 */
	private boolean isExpired;
	
	/**
	 * 
	 * @return unique session id
	 */
	public String getSessionId()
	{
	    return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
	    this.sessionId = sessionId;
	}
	
	public void setUserId(BaseObjectId userId)
	{
	    this.userId = userId;
	}
	
	public BaseObjectId getUserId()
	{
	    return userId;
	}
	
	/**
	 * 
	 * @return session start time
	 */
	public Date getSessionStart()
	{
	    return sessionStart;
	}
	
	public void setSessionStart(Date sessionStart)
	{
	    this.sessionStart = sessionStart;
	}
	
	/**
	 * @param lastAccess indicates last time session was accessed
	 */
	public void setSessionLastAccess(Date lastAccess)
	{
	    sessionLastAccess = lastAccess;
	}
	
	/**
	 * @return the last access time for this session
	 */
	public Date getSessionLastAccess()
	{
	    return sessionLastAccess;
	}

	/**
	 * @param orgId the organization the users selected to login into
	 */
	public void setLoginOrganizationId(BaseObjectId orgId)
    {
	    loginOrganizationId = orgId;
    }
	
	/**
	 * @return the organization the users selected to login into
	 */
	public BaseObjectId getLoginOrganizationId()
    {
	    return loginOrganizationId;
    }

	/**
	 * set IP address of the client which initiate session
	 * 
	 * @param ipAddress
	 */
	public void setClientIpAddress(final String ipAddress)
    {
	    this.clientIpAddress = ipAddress;
    }
	
	/**
	 * 
	 * @return the IP address of client which initiate session
	 */
	public String getClientIpAddress()
    {
	    return this.clientIpAddress;
    }
	
	/**
	 * Mark the session as expired.
	 * 
	 * @param isExpired TRUE if session has expired; FALSE otherwise
	 */
	public void setExpired(boolean isExpired)
	{
	    this.isExpired = isExpired;
	}
	
	/**
	 * 
	 * @return TRUE if the session has expired; FALSE otherwise
	 */
	public boolean isExpired()
	{
	    return this.isExpired;
	}
	
	/**
	 * @param lastFlushToDb time stamp when the session last flushed to DB or memory
	 */
	public void setLastFlushToDb(Date lastFlushToDb)
	{
	    this.lastFlushToDb = lastFlushToDb;
	}
	
	/**
	 * @return time stamp when the session last flushed to DB
	 */
	public Date getLastFlushToDb()
	{
	    return lastFlushToDb;
	}
	
    /**
     * Get the locale of this session
     */
    public Locale getLocale() 
    {
		return locale;
	}

    /**
     * Set the locale for this session
     * 
     * @param locale
     */
	public void setLocale(Locale locale) 
	{
		this.locale = locale;
	}
}
