/*
 * Supplies the locale for localized messages. The user locale comes from the current security
 * context or session, and the provider-wide locale comes from configuration. The instance
 * registers itself with LocaleManagerService when constructed, and Spring injects the managers
 * afterwards.
 */
package com.vmware.ssdc.backendbase.localization;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.SessionManager;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.util.CoreLocalizationUtils;
import com.vmware.ssdc.util.LocaleManager;
import com.vmware.ssdc.util.LocaleManagerService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Required;

/**
 * The Locale manager used by the vCloud Director to acquire the locale (e.g. English, French, etc.)
 * Some vCloud Director system operations (or Login via web console) may require a certain locale. For these
 * situations, user's selected locale (via the REST API) is not available. Instead these operations use the
 * configured server locale - hence the name "ProviderLocale".
 */
public class SecurityContextLocaleManager implements LocaleManager {

    // read-only, injected by Spring
    private ISecurityManager securityManager;

    private SessionManager sessionManager;

    public SecurityContextLocaleManager() {
        // Registration happens before the setters run, so a call through LocaleManagerService
        // between construction and injection would find securityManager still null.
        LocaleManagerService.setLocaleManager(this); //register this instance
    }

    @Required
    public void setSecurityManager(ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Required
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * @see com.vmware.ssdc.util.LocaleManager#getUserLocale()
     */
    @Override
    public Locale getUserLocale() {
        // Looks first at the security context, then at the session from SecurityContextHolder,
        // then falls back to the JVM default. For example, no context locale and no session give
        // Locale.getDefault().
        SecurityContext securityContext = securityManager.getSecurityContext();
        Locale locale = securityContext.getLocale();
        if (locale != null) {
            return locale;
        }

        UserSession session = SecurityContextHolder.getSession();
        if (session != null) {
            locale = session.getLocale();
        }

        return (locale != null) ? locale : Locale.getDefault();
    }

    /**
     * @see com.vmware.ssdc.util.LocaleManager#getProviderLocale()
     */
    @Override
    public Locale getProviderLocale() {
        // Read from configuration on every call rather than cached here; the string is turned into
        // a Locale by CoreLocalizationUtils.
        String localeSetting = DbConfig.Settings.getProviderLocale();
        return CoreLocalizationUtils.toLocale(localeSetting);
    }
}
