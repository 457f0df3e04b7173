/*
 * Supplies SAML identity provider metadata for the tenant found in the security context when the
 * provider is built, and relies on the OpenSAML reloading base class to parse it and schedule
 * reloads. A shared Ehcache, keyed by org ID, serves only as a "loaded" marker. fetchMetadata puts
 * an entry with no value after loading, and while that entry exists it returns null instead of
 * data. getMetadata and getEntityDescriptor call refreshIfNeeded first, so a missing marker forces
 * a reload before the base class answers. Both setters must be called before any load.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.IdentityProvider;
import com.vmware.vcloud.common.security.context.TenantData;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.ResourceBundle;
import java.util.Timer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of the SAML metadata provider that is tenant-aware. It retrieves the
 * SAML Identity Provider metadata of the current tenant from the identity provider
 * service and records in the metadata cache that the metadata has been loaded. If no
 * SAML Identity Provider is enabled, dummy metadata from a resource bundle is used.
 */
public class TenantMetadataProvider extends AbstractReloadingMetadataProvider
{
    private static final Logger log = LoggerHelper.getLogger(TenantMetadataProvider.class.getName());
    /**
     * Resource bundle that holds the fallback metadata under the key dummy.metadata, used when the
     * org has no enabled SAML provider.
     */
    private static final String IDP_METADATA_PROVIDER_BUNDLE =
                    "com.vmware.vcloud.federation.impl.MetadataInfo";

    /**
     * Only the presence of a key matters: the stored elements carry a null value, and the key is
     * the org ID string from getCacheKey.
     */
    private Cache samlMetadataCache;
    private IdentityProviderService identityProviderService;

    /**
     * Fixed at construction, so the provider keeps serving the tenant of the request that created
     * it. It may be null, which refresh, destroy, refreshIfNeeded and getCacheKey all check for.
     */
    private final TenantData tenant;

    public TenantMetadataProvider(Timer backgroundTimer)
    {
        super(backgroundTimer);
        // Fails with a ClassCastException unless the current context is a
        // MultitenantSecurityContext.
        MultitenantSecurityContext ctx = (MultitenantSecurityContext)SecurityContextHolder.getContext();
        this.tenant = (TenantData)ctx.getTenant();
    }

    /**
     * Expects a non-null tenant. It is true only when the tenant has an organization whose ID
     * equals the system org ID.
     */
    protected boolean isSystemOrg()
    {
        return this.tenant.getOrganization() != null
                        && this.tenant.getOrganization().getOrgId().equals(Constants.SYS_ORG_ID);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider#doInitialization
     * ()
     */
    @Override
    protected void doInitialization() throws MetadataProviderException
    {
        // Clears the marker before the base initialization loads, so an entry left behind for the
        // same org does not make fetchMetadata return null on the first load.
        this.samlMetadataCache.remove(getCacheKey());
        super.doInitialization();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.opensaml.saml2.metadata.provider.AbstractMetadataProvider#getEntityDescriptor(java.lang.String)
     */
    @Override
    public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException
    {
        this.refreshIfNeeded();
        return super.getEntityDescriptor(entityID);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.opensaml.saml2.metadata.provider.AbstractMetadataProvider#getMetadata()
     */
    @Override
    public XMLObject getMetadata() throws MetadataProviderException
    {
        this.refreshIfNeeded();
        return super.getMetadata();
    }

    /**
     * Returns the metadata of the tenant's identity provider, or <code>null</code> if it
     * has already been loaded according to the metadata cache.
     */
    protected synchronized byte[] fetchMetadata() throws MetadataProviderException
    {
        // Synchronized so that concurrent refreshes on this instance do not both miss the marker
        // and both fetch.
        String key = getCacheKey();
        Element element = this.samlMetadataCache.get(key);
        if (element != null)
        {
            // In OpenSAML's reloading provider, a null result means "unchanged", and the
            // previously parsed metadata is kept.
            return null;
        }

        ResourceBundle bundle = null;
        String metadata = null;

        bundle = ResourceBundle.getBundle(IDP_METADATA_PROVIDER_BUNDLE);

        // The settings are read even when the provider turns out to be disabled; only the enabled
        // branch below uses them.
        SamlIdentityProviderSettings idpSettings =
                        this.identityProviderService.getSamlIdentityProviderSettings(this.tenant
                                        .getOrganization().getOrgId());

        IdentityProvider idp =
                        this.identityProviderService.getIdentityProvider(this.tenant
                                        .getOrganization().getOrgId(), IdentityProviderType.SAML);

        if (idp != null && idp.isEnabled())
        {
            metadata = idpSettings.getMetadata();
        }
        else
        {
            // A missing or disabled SAML provider still yields parseable metadata, so lookups do
            // not fail outright.
            metadata = bundle.getString("dummy.metadata");
        }

        // Put after the metadata is chosen, so an exception above leaves no marker and the next
        // call tries again.
        element = new Element(key, null);
        this.samlMetadataCache.put(element);

        // Encoded with the platform default charset.
        return metadata.getBytes();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider#refresh()
     */
    @Override
    public void refresh() throws MetadataProviderException
    {
        // With no tenant or organization there is no org ID to fetch for, so the base refresh and
        // its scheduling are skipped.
        if (this.tenant == null || this.tenant.getOrganization() == null)
        {
            return;
        }

        super.refresh();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider#destroy()
     */
    @Override
    public synchronized void destroy()
    {
        // Without an organization refresh never reached the base class's refresh, so the base class
        // has no refresh task for its destroy to cancel.
        if (this.tenant != null && this.tenant.getOrganization() != null)
        {
            super.destroy();
        }
    }

    private void refreshIfNeeded()
    {
        if (this.tenant == null || this.tenant.getOrganization() == null)
        {
            return;
        }

        // If a missing marker forces a refresh here, fetchMetadata reloads and sets the marker
        // again.
        Element element = this.samlMetadataCache.get(getCacheKey());

        if (element == null)
        {
            // only refresh if data hasn't been preloaded

            try
            {
                refresh();
            }
            catch (MetadataProviderException e)
            {
                // The failure is logged rather than thrown, so the base lookup after this call
                // still answers from whatever metadata is loaded. A null tenant name is shown as
                // System.
                log.warn(
                                e,
                                "Unexpected error while refreshing metadata for org={0}, orgId={1}",
                                new Object[] { this.tenant.getTenantName() == null ? "System"
                                                : this.tenant.getTenantName(),
                                                this.tenant.getOrganization().getOrgId() });
            }
        }
    }

    /**
     * Returns the key to the metadata data in the cache.
     *
     * @return the metadata cache key
     */
    private String getCacheKey()
    {
        if (this.tenant == null || this.tenant.getOrganization() == null)
        {
            // Fallback key for a provider with no organization; providers of that kind all share
            // it.
            return Constants.INVALID_ORG_ID.toString();
        }
        return this.tenant.getOrganization().getOrgId().toString();
    }

    @Required
    public void setSamlMetadataCache(Cache samlMetadataCache)
    {
        this.samlMetadataCache = samlMetadataCache;
    }

    @Required
    public void setIdentityProviderService(IdentityProviderService identityProviderService)
    {
        this.identityProviderService = identityProviderService;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider#getMetadataIdentifier()
     */
    protected String getMetadataIdentifier()
    {
        if (isSystemOrg())
        {
            return "System";
        }

        // For any org other than the system org, the identifier is the tenant name, which may be
        // null.
        return this.tenant.getTenantName();
    }
}
