package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.util.FederationUtil;
import com.vmware.vcloud.backendbase.federation.identity.FederationSettings;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.common.security.context.TenantData;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;

/**
 * Builds a new KeyManager on each call, choosing the key store from the tenant in the current
 * security context. The context must be a MultitenantSecurityContext, or the cast fails.
 */
public class TenantKeyManagerFactory
{
    /**
     * Built once, when the class loads, from a key store that FederationUtil generates for the
     * "System" domain. Every tenant without both a name and an organization shares this store.
     */
    private static KeyStore DEFAULT_KEY_STORE = initializeDefaultKeyStore();

    private final Map<String, String> passwordMap = new HashMap<String, String>();

    private IdentityProviderService identityProviderService;

    public TenantKeyManagerFactory()
    {
        // Maps the key alias to its password. The same alias is passed as the default key in
        // createInstance, so the two must stay in step.
        this.passwordMap.put("signingkey", "signingkey");
    }

    /**
     * Creates a tenant-specific <code>KeyManager</code> instance. The keystore that
     * is used is determined at runtime, depending on the tenant of the current
     * request.
     *
     * @return a tenant-specific <code>KeyManager</code> instance
     */
    public KeyManager createInstance()
    {
        KeyStore store;
        MultitenantSecurityContext ctx = (MultitenantSecurityContext)SecurityContextHolder.getContext();
        TenantData tenant = (TenantData)ctx.getTenant();
        // The per-org settings lookup needs a tenant with both a name and an organization. Without
        // them, the shared default store is used.
        if (tenant != null && tenant.getTenantName() != null && tenant.getOrganization() != null)
        {
            FederationSettings settings = identityProviderService
                            .getFederationSettings(tenant.getOrganization().getOrgId());
            store = settings.getKeyStore();
        }
        else
        {
            store = DEFAULT_KEY_STORE;
        }

        return new JKSKeyManager(store, this.passwordMap, "signingkey");
    }

    private static KeyStore initializeDefaultKeyStore()
    {
        String domainName = "System";

        byte[] serializedStore = FederationUtil.generateKeyStore(domainName);
        return FederationUtil.deserializeKeyStore(serializedStore);
    }

    @Required
    public void setIdentityProviderService(IdentityProviderService identityProviderService)
    {
        this.identityProviderService = identityProviderService;
    }
}
