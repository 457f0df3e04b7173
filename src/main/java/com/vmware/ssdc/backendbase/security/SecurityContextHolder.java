/*
 * Keeps the current security context, user session and HTTP info in per-thread slots, so each
 * thread sees only the values it set itself. clearAll removes all three slots; a pooled thread
 * that skips this call keeps the previous values. getTenant instead reads Spring Security's own
 * context.
 */
package com.vmware.ssdc.backendbase.security;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.HttpInfo;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.interfaces.UserSession;
import com.vmware.vcloud.common.security.context.TenantData;

public class SecurityContextHolder {
    private static ThreadLocal<com.vmware.ssdc.backendbase.interfaces.SecurityContext> contextHolder = new ThreadLocal<com.vmware.ssdc.backendbase.interfaces.SecurityContext>();
    private static ThreadLocal<UserSession> sessionHolder = new ThreadLocal<UserSession>();
    private static ThreadLocal<HttpInfo> httpInfoHolder = new ThreadLocal<HttpInfo>();

    private SecurityContextHolder() {
    }

    public static com.vmware.ssdc.backendbase.interfaces.SecurityContext getSecurityContext() {
        return contextHolder.get();
    }

    public static void setSecurityContext(com.vmware.ssdc.backendbase.interfaces.SecurityContext securityContext) {
        contextHolder.set(securityContext);
    }

    public static UserSession getSession() {
        return sessionHolder.get();
    }

    public static void setSession(UserSession session) {
        sessionHolder.set(session);
    }

    public static void setHttpInfo(HttpInfo httpInfo) {
        httpInfoHolder.set(httpInfo);
    }

    public static HttpInfo getHttpInfo() {
        return httpInfoHolder.get();
    }

    public static void clearAll() {
        sessionHolder.remove();
        httpInfoHolder.remove();
        contextHolder.remove();
    }

    public static TenantData getTenant() {
        // Throws ClassCastException if Spring's context is not a MultitenantSecurityContext, or if
        // its tenant is not TenantData.
        return (TenantData) ((MultitenantSecurityContext) org.springframework.security.core.context.SecurityContextHolder.getContext()).getTenant();
    }
}
