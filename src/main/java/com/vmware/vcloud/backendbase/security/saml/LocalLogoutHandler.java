/*
 * Ends a login in two separate places. The application session whose id FilterUtils reads from the
 * request is invalidated through the SessionManager, and the servlet HttpSession is invalidated
 * only when the inherited flag asks for it. Both collaborators come from required setters and must
 * be injected before logout runs.
 */
package com.vmware.vcloud.backendbase.security.saml;

import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.vcloud.security.filters.FilterUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * Performs local logout:
 * 1. Invalidates session
 * 2. Clears Spring Security context
 * 3. If {@code invalidateHttpSession} flag is set, invalidates HttpSession.
 */
public class LocalLogoutHandler extends SecurityContextLogoutHandler {

    private FilterUtils filterUtils;
    private SessionManager sessionManager;

    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {

        // A request that carries no application session id skips the SessionManager call, but the
        // remaining steps still run.
        String sessionId = filterUtils.getSessionIdFromRequest(request);
        if (sessionId != null) {
            sessionManager.invalidateSession(sessionId);
        }

        if (isInvalidateHttpSession()) {
            // Passing false keeps logout from creating a new HttpSession only to invalidate it.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }

        SecurityContextHolder.getContext().setAuthentication(null);
    }

    @Required
    public void setFilterUtils(FilterUtils filterUtils) {
        this.filterUtils = filterUtils;
    }

    @Required
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
