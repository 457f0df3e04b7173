/*
 * Spring scope keeping bean instances per organization: every call derives its key from
 * getConversationId(), the current thread's organization id, and tenantMap() picks or creates that
 * organization's map. Instances and destruction callbacks are kept in two parallel maps keyed
 * first by that id, then by bean name. All access to them is synchronized on the scope.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.vcloud.common.security.context.TenantData;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Spring scope "tenant": one instance of each scoped bean per organization, the organization being
 * the tenant in the thread's MultitenantSecurityContext. The SAML beans (metadata manager, key
 * manager, filters) live in it, since each serves one organization. Destroying the scope bean
 * destroys every instance.
 */
public class TenantScope implements Scope, DisposableBean {

    private final Map<String, Map<String, Object>> beans = new HashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Runnable>> callbacks = new HashMap<String, Map<String, Runnable>>();

    @Override
    public synchronized Object get(String name, ObjectFactory<?> objectFactory) {
        Map<String, Object> tenantBeans = tenantMap(beans);
        Object bean = tenantBeans.get(name);
        if (bean == null) {
            bean = objectFactory.getObject();
            tenantBeans.put(name, bean);
        }
        return bean;
    }

    @Override
    public synchronized Object remove(String name) {
        // The callback is dropped without running; destroying a removed object is left to the
        // caller, as Spring's Scope contract expects.
        tenantMap(callbacks).remove(name);
        return tenantMap(beans).remove(name);
    }

    @Override
    public synchronized void registerDestructionCallback(String name, Runnable callback) {
        tenantMap(callbacks).put(name, callback);
    }

    @Override
    public Object resolveContextualObject(String key) {
        return null;
    }

    @Override
    public String getConversationId() {
        // The cast fails with ClassCastException when the thread's context is not a
        // MultitenantSecurityContext.
        TenantData tenant = (TenantData) ((MultitenantSecurityContext) SecurityContextHolder.getContext()).getTenant();
        if (tenant == null || tenant.getOrganization() == null) {
            // Threads without an organization all share the bucket keyed by INVALID_ORG_ID.
            return Constants.INVALID_ORG_ID.toString();
        }
        return tenant.getOrganization().getOrgId().toString();
    }

    @Override
    public synchronized void destroy() {
        for (Map<String, Runnable> tenantCallbacks : callbacks.values()) {
            for (Runnable callback : tenantCallbacks.values()) {
                // Callbacks of every organization run, not only the current one's.
                callback.run();
            }
        }
        callbacks.clear();
        beans.clear();
    }

    private <T> Map<String, T> tenantMap(Map<String, Map<String, T>> maps) {
        String key = getConversationId();
        Map<String, T> map = maps.get(key);
        if (map == null) {
            map = new HashMap<String, T>();
            maps.put(key, map);
        }
        return map;
    }
}
