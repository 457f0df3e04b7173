/*
 * Turns a successful SAML authentication into an application session. handle takes the
 * SAMLCredential and has getUserAndGroupDetails build a UserSpec and a list of group names. It
 * then logs the user into the current tenant's organization through the ISecurityManager,
 * initializes the security context, sets the session cookie and lets the parent redirect to the
 * success URL. Attribute names depend on the tenant: the system organization reads RSA claim
 * names, and other organizations read EmailAddress, UserName, FullName and Groups. A failed login
 * redirects to failureUrl when it is not blank; otherwise the exception is rethrown.
 */
package com.vmware.vcloud.backendbase.security.web;

import com.rsa.names._2010._04.std_prof.saml2.AttributeNames;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.security.context.TenantData;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.security.filters.FilterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSAnyImpl;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

public class SamlAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    private static final Logger log =
            LoggerHelper.getLogger(SamlAuthenticationSuccessHandler.class.getName());

    private FilterUtils filterUtils;
    private ISecurityManager securityManager;
    private String failureUrl;
    private SessionManager sessionManager;

    @Override
    protected void handle(HttpServletRequest request,
            HttpServletResponse response, Authentication authentication) throws IOException,
            ServletException {

        // The tenant must already be in this thread's context, because its organization id is
        // dereferenced for the login call.
        TenantData tenant = SecurityContextHolder.getTenant();
        List<Object> details = null;
        // Only SAML credentials are handled; anything else redirects to failureUrl without any
        // login attempt.
        if (authentication.getCredentials() instanceof SAMLCredential) {
            SAMLCredential samlCredential = (SAMLCredential) authentication
                    .getCredentials();
            details = getUserAndGroupDetails(samlCredential);
        } else {
            log.error("Unknown authentication credentials.");
            getRedirectStrategy().sendRedirect(request, response, failureUrl);
            return;
        }
        // The list always has two elements in fixed order, the user at index 0 and the groups at
        // index 1, as built by getUserAndGroupDetails.
        UserSpec user = (UserSpec) details.get(0);
        List<String> groups = (List<String>) details.get(1);

        // Attempt to init user session
        UserSession session = null;
        try {
            session = securityManager.loginWithSaml(tenant.getOrganization()
                    .getOrgId(), user, groups, filterUtils
                    .getClientIpAddress(request), filterUtils
                    .getProxyAddress(request), CoreLocalizationUtils
                    .getSupportedLocale(request.getLocales()));
        } catch (Exception e) {
            if (session != null) {
                sessionManager.invalidateSession(session.getSessionId());
            }
            // Fully qualified because the imported SecurityContextHolder is the tenant holder.
            // This clears Spring's authentication so the failed login leaves no authenticated
            // principal.
            org.springframework.security.core.context.SecurityContextHolder
                    .getContext().setAuthentication(null);
            if (StringUtils.isNotBlank(failureUrl)) {
                // Both branches log at warn level, but the stack trace is attached only when trace
                // is enabled; group names are joined with ';'.
                if (log.isTraceEnabled()) {
                    log.warn(e, "Error logging in user name={0}, email={1}, groups={2}",
                            user.getName(), user.getEmail(), StringUtils.join(groups, ';'));
                } else {
                    log.warn("Error logging in user name={0}, email={1}, groups={2}",
                            user.getName(), user.getEmail(), StringUtils.join(groups, ';'));
                }
                getRedirectStrategy().sendRedirect(request, response, failureUrl);
                return;
            }
            throw e;
        }

        if (session != null) {
            securityManager.initSecurityContext(session);
        }

        // Notify user agent via cookie
        filterUtils.addCookie(response, session.getSessionId());

        // The parent performs the redirect to the configured success target after the cookie is on
        // the response.
        super.handle(request, response, authentication);
    }

    /**
     * Collect user details from the context using {@link SAMLCredential} credential.
     *
     * @param credential {@link SAMLCredential}
     * @return A couple - user spec and his groups
     */
    private List<Object> getUserAndGroupDetails(SAMLCredential credential) {

        TenantData tenant = SecurityContextHolder.getTenant();

        UserSpec user = new UserSpec();

        String emailAtt;
        String userNameAtt;
        String fullNameAtt;
        String groupsAtt;
        // The system organization uses different attribute names than every other organization.
        if (tenant.getOrganization().getOrgId().equals(Constants.SYS_ORG_ID)) {
            // With these names empty, the email and user name come from the NameID fallbacks below
            // whenever the lookup returns null.
            emailAtt = "";
            userNameAtt = "";
            fullNameAtt = AttributeNames.HTTP_SCHEMAS_XMLSOAP_ORG_WS_2005_05_IDENTITY_CLAIMS_GIVENNAME.value();
            groupsAtt = AttributeNames.HTTP_RSA_COM_SCHEMAS_ATTR_NAMES_2009_01_GROUP_IDENTITY.value();
        } else {
            emailAtt = "EmailAddress";
            userNameAtt = "UserName";
            fullNameAtt = "FullName";
            groupsAtt = "Groups";
        }
        String emailAddress = getFirstAttributeValue(credential, emailAtt);
        // For various SAML providers we can get an email from NameID in
        // emailAddress format
        if (emailAddress == null
                || "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"
                        .equals(credential.getNameID().getFormat())) {
            // The NameID also wins when its format is emailAddress, even if an email attribute
            // exists. For example, NameID "a@x" in that format overrides an EmailAddress attribute
            // of "b@x".
            emailAddress = credential.getNameID().getValue();
        }
        user.setEmail(emailAddress);
        String userName = getFirstAttributeValue(credential, userNameAtt);
        if (userName == null) {
            // The user name falls back to the NameID value in any NameID format.
            userName = credential.getNameID().getValue();
        }
        user.setName(userName);
        String fullName = getFirstAttributeValue(credential, fullNameAtt);
        // The full name has no fallback and may be null.
        user.setFullname(fullName);

        List<String> groups = null;

        // Groups are matched by name or friendly name, ignoring case, while the single-valued
        // attributes use the credential's exact-name lookup.
        Attribute groupAttribute = getAttributeByNameOrFriendlyName(credential, groupsAtt);

        if (groupAttribute != null) {
            List<XMLObject> groupValues = groupAttribute.getAttributeValues();
            if (groupValues != null) {
                groups = new ArrayList<String>(groupValues.size());
                for (XMLObject groupValue : groupValues) {
                    // String values and the text content of untyped XML values become group names;
                    // any other value type is skipped without notice.
                    if (groupValue instanceof XSString) {
                        groups.add(((XSString) groupValue).getValue());
                    } else if (groupValue instanceof XSAnyImpl) {
                        groups.add(((XSAnyImpl) groupValue).getTextContent());
                    }
                }
            }
        }
        if (groups == null) {
            // An empty list, not null, is returned so handle can join and pass the groups without
            // null checks.
            groups = Collections.emptyList();
        }

        return Arrays.<Object> asList(user, groups);
    }

    /**
     * Returns the first attribute, in credential order, whose name or friendly name matches
     * ignoring case, or null if none does. An attribute without a friendly name can still match on
     * its name.
     */
    public Attribute getAttributeByNameOrFriendlyName(SAMLCredential credential, String nameOrFriendlyName) {
        for (Attribute attribute : credential.getAttributes()) {
            if (nameOrFriendlyName.equalsIgnoreCase(attribute.getName())
                    || nameOrFriendlyName.equalsIgnoreCase(attribute.getFriendlyName())) {
                return attribute;
            }
        }

        return null;
    }

    /**
     * Only the first value is used, and only if it is an XSString; an untyped first value yields
     * null, unlike in the group parsing.
     */
    protected String getFirstAttributeValue(SAMLCredential credential, String attributeName) {
        String attributeValue = null;
        Attribute attribute = credential.getAttribute(attributeName);
        if (attribute != null) {
            // we use the first value we find if multi-valued
            List<XMLObject> values = attribute.getAttributeValues();
            if (values != null && values.size() > 0) {
                XMLObject value = values.get(0);
                if (value instanceof XSString) {
                    attributeValue = ((XSString) value).getValue();
                }
            }
        }
        return attributeValue;
    }

    public void setFailureUrl(String failureUrl) {
        this.failureUrl = failureUrl;
    }

    @Required
    public void setFilterUtils(FilterUtils filterUtils) {
        this.filterUtils = filterUtils;
    }

    @Required
    public void setSecurityManager(ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Exposes the injected SessionManager.
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @Required
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
