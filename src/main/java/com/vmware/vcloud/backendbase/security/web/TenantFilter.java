/*
 * Servlet filter that resolves the organization from the request path, stores it as the thread's
 * tenant, passes the request on with a widened context path, and clears the security context
 * afterwards. A DAO lookup by name decides between passing the request on and answering 404;
 * setOrgDao() must be called before the first request.
 */
package com.vmware.vcloud.backendbase.security.web;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.vcloud.common.model.Organization;
import com.vmware.vcloud.common.security.context.TenantData;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Puts the tenant of a request into the thread's MultitenantSecurityContext. The organization is
 * named in the path, /cloud/org/NAME/...; the system organization is the tenant without a name.
 * The rest of the chain sees /cloud/org/NAME as the context path, so the SAML URLs it builds are
 * the organization's. A path naming no known organization is answered with 404.
 */
public class TenantFilter implements Filter {

    /**
     * Group 1 is the prefix added to the context path, group 2 the name; for
     * /cloud/org/acme/saml/SSO they are /cloud/org/acme and acme, and /cloud/org/acme alone
     * matches too.
     */
    private static final Pattern ORG_PATH = Pattern.compile("(/cloud/org/([^/]+))(/.*)?");

    private HibernateOrganizationDao orgDao;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        // Matched against the URI after the servlet context path; getRequestURI() is not decoded,
        // so the name is looked up as sent.
        final Matcher matcher = ORG_PATH.matcher(request.getRequestURI().substring(request.getContextPath().length()));
        Organization org = matcher.matches() ? orgDao.findByName(matcher.group(2)) : null;
        if (org == null) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The system organization gets a null tenant name while keeping the organization itself.
        String tenantName = Constants.SYS_ORG_ID.equals(org.getOrgId()) ? null : org.getName();
        ((MultitenantSecurityContext) SecurityContextHolder.getContext()).setTenant(new TenantData(tenantName, org));
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getContextPath() {
                    // For context path /app and the example above, the chain sees
                    // /app/cloud/org/acme.
                    return request.getContextPath() + matcher.group(1);
                }
            }, response);
        } finally {
            // Clearing in finally keeps a pooled thread from carrying this tenant, or anything
            // else in its security context, into the next request.
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public void destroy() {
    }

    @Required
    public void setOrgDao(HibernateOrganizationDao orgDao) {
        this.orgDao = orgDao;
    }
}
