/*
 * Servlet filter that keeps per-organization SAML service-provider metadata current before the
 * superclass metadata filter runs. For requests whose tenant has an organization, it checks two
 * marker entries in an ehcache. A miss on the provider key destroys the scoped key-manager bean
 * and drops the in-memory metadata provider so that metadata is regenerated. A miss on the
 * organization key forces the metadata manager to refresh. Both refreshes lock on the inherited
 * manager, and generated base URLs and entity IDs are rewritten onto a public URL chosen per
 * organization.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.services.VsphereServiceManager;
import com.vmware.vcloud.api.presentation.entity.system.VsphereSsoData;
import com.vmware.vcloud.common.configuration.ConfigurationService;
import com.vmware.vcloud.common.security.context.TenantData;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

public class CustomMetadataGeneratorFilter extends MetadataGeneratorFilter implements BeanFactoryAware {
    private static final Logger log = LoggerHelper.getLogger(CustomMetadataGeneratorFilter.class.getName());

    private static class CAkimbiSystems {
        public static final String SYSTEM_EXTERNAL_LINK_KEY = "system.external.link";
    }

    private ConfigurationService configurationService;
    private VsphereServiceManager vsphereServiceManager;
    /**
     * Captures everything after the first /cloud in a URL path; for the path /cloud/saml/metadata,
     * group 1 is /saml/metadata.
     */
    private static final Pattern baseContextPattern = Pattern.compile("/cloud(.*)");
    /**
     * Entries here are only presence markers with null values; once an entry is gone, the next
     * request for that organization performs the refresh again.
     */
    private Cache samlMetadataCache;
    private String keyManagerBeanName;

    /**
     * Set either by autowiring or by setBeanFactory; destroyScopedBean needs the
     * AbstractBeanFactory type.
     */
    @Autowired
    private AbstractBeanFactory beanFactory;

    public CustomMetadataGeneratorFilter(MetadataGenerator generator) {
        super(generator);
    }

    @Required
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Required
    public void setVsphereServiceManager(VsphereServiceManager vsphereServiceManager) {
        this.vsphereServiceManager = vsphereServiceManager;
    }

    @Required
    public void setSamlMetadataCache(Cache samlMetadataCache) {
        this.samlMetadataCache = samlMetadataCache;
    }

    @Required
    public void setKeyManagerBeanName(String keyManagerBeanName) {
        this.keyManagerBeanName = keyManagerBeanName;
    }

    @Required
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The assert only runs when assertions are enabled; otherwise a factory of another type
        // fails at the cast with ClassCastException.
        assert beanFactory instanceof AbstractBeanFactory;
        this.beanFactory = (AbstractBeanFactory) beanFactory;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // With no server name, the request skips both the per-organization refresh and the
        // superclass metadata generation.
        if (StringUtils.isBlank(request.getServerName())) {
            log.trace("Skipping metadata generation since request.getServerName() is blank.");
            chain.doFilter(request, response);
            return;
        } else if (getTenant() != null && getTenant().getOrganization() != null) {

            // Only tenants with an organization get the per-organization refresh; other requests
            // go straight to the superclass filter.
            refreshMemoryMetadataProvider();
            refreshManager();

        }

        super.doFilter(request, response, chain);
    }

    private void refreshMemoryMetadataProvider() {
        // Double-checked: the unlocked lookup keeps the common cache-hit path free of locking, and
        // the second lookup inside the lock stops threads that were waiting from repeating the
        // teardown.
        if (samlMetadataCache.get(getProviderCacheKey()) != null) {
            return; // no need to do anything
        }

        synchronized (manager) {
            if (samlMetadataCache.get(getProviderCacheKey()) != null) {
                return; // some other thread may have refreshed meanwhile
            }

            //Destroy SpringSecurityKeyManager bean
            try {
                // Destroying the scoped key-manager bean makes the container build a new one on
                // its next lookup; a failure is logged and the metadata teardown still proceeds.
                beanFactory.destroyScopedBean(keyManagerBeanName);
                log.debug("Removed KeyManager bean due to cache miss on key={0}, tenant={1}", getProviderCacheKey(), getTenantName());
            } catch (Exception e) {
                log.error(e, "Error destroying keyManager bean for tenant={0}.", getTenantName());
            }

            // Only the first ExtendedMetadataDelegate wrapping a MetadataMemoryProvider is
            // removed. Clearing the generator's entity base URL and ID and the manager's hosted SP
            // name lets the superclass filter, which generates metadata when no hosted SP is set,
            // build it again from the request through the overridden getDefaultBaseURL and
            // getDefaultEntityID.
            for (MetadataProvider provider : manager.getProviders()) {
                if (!(provider instanceof ExtendedMetadataDelegate)) {
                    continue;
                }
                ExtendedMetadataDelegate delegate = (ExtendedMetadataDelegate) provider;
                if (delegate.getDelegate() instanceof MetadataMemoryProvider) {
                    generator.setEntityBaseURL(null);
                    generator.setEntityId(null);
                    manager.removeMetadataProvider(delegate.getDelegate());
                    //Set MetadataManager's host SPID to null
                    manager.setHostedSPName(null);
                    log.debug("Removed MetadataMemoryProvider due to cache miss on key={0}, tenant={1}", getProviderCacheKey(), getTenantName());
                    break;
                }
            }

            //Add empty element to cache to avoid doing this again while it is cached
            Element element = new Element(getProviderCacheKey(), null);
            // The marker is written even when no memory provider was found, so the teardown runs
            // once per lifetime of the key, e.g. the key samlMetadataProvider.42 for organization
            // id 42.
            samlMetadataCache.put(element);
        }
    }

    private void refreshManager() {
        // Same double-checked pattern, keyed by the bare organization id; unlike the provider
        // path, this method puts no marker under its key, so it refreshes on every request until
        // that key is present in the cache.
        if (samlMetadataCache.get(getCacheKey()) != null) {
            return; // no need to do anything
        }

        synchronized (manager) {
            if (samlMetadataCache.get(getCacheKey()) != null) {
                return; // some other thread may have refreshed meanwhile
            }

            // Force manager refresh
            log.debug("Refreshing metadata manager due to cache miss on key={0}, tenant={1}", getCacheKey(), getTenantName());
            // Setting refresh-required before refreshMetadata makes the manager reload its
            // providers rather than skip the pass.
            manager.setRefreshRequired(true);
            manager.refreshMetadata();
        }
    }

    /**
     * Returns the default base URL rewritten with the public URL.
     */
    @Override
    protected String getDefaultBaseURL(HttpServletRequest request) {
        String entityBaseUrl = super.getDefaultBaseURL(request);
        return rewriteWithPublicUrl(entityBaseUrl);
    }

    @Override
    protected String getDefaultEntityID(String entityBaseUrl, String alias) {
        String entityID = super.getDefaultEntityID(entityBaseUrl, alias);
        return rewriteWithPublicUrl(entityID);
    }

    /**
     * Replaces the scheme, host and port of a generated URL with a public URL while keeping the
     * path after /cloud: a path /cloud/saml/metadata with public URL P becomes P/saml/metadata.
     * The system organization uses the vCloud endpoint from the vSphere SSO data when that data
     * exists; every other case uses the system.external.link setting. A blank public URL or a path
     * without /cloud leaves the URL unchanged, and any exception is logged and the original URL is
     * returned.
     */
    private String rewriteWithPublicUrl(String url) {
        //The security context may carry no tenant or organization here, in which case the URL is left as is.
        if (getTenant() != null && getTenant().getOrganization() != null) {

            String publicUrl = null;
            try {
                URI uri = URI.create(url);
                Matcher m = baseContextPattern.matcher(uri.getPath());

                VsphereSsoData ssoData = vsphereServiceManager.getVsphereSsoData();
                if (isSystemOrg() && ssoData != null) {
                    publicUrl = ssoData.getVcloudEndpointUrl();
                } else {
                    publicUrl = configurationService.getString(CAkimbiSystems.SYSTEM_EXTERNAL_LINK_KEY);
                }

                if(StringUtils.isNotBlank(publicUrl) && m.find()) {
                    url = publicUrl + m.group(1);
                }
            } catch (Exception e) {
                log.error(e, "Error rewriting URL, url={0}, publicURL={1}", url, publicUrl);
            }
        }
        return url;
    }

    private String getTenantName() {
        TenantData tenant = getTenant();
        if (tenant == null) return null;
        // A tenant without a name is reported as System; this value only feeds log messages.
        return tenant.getTenantName() == null ? "System" : tenant.getTenantName();
    }

    private TenantData getTenant() {
        return (TenantData) ((MultitenantSecurityContext) SecurityContextHolder.getContext()).getTenant();
    }

    private String getCacheKey() {
        TenantData tenant = getTenant();
        if (tenant == null || tenant.getOrganization() == null) {
            // Tenants without an organization share the INVALID_ORG_ID key.
            return Constants.INVALID_ORG_ID.toString();
        } else {
            return tenant.getOrganization().getOrgId().toString();
        }
    }

    private String getProviderCacheKey() {
        String cacheKey = getCacheKey();
        return String.format("%1$s.%2$s", "samlMetadataProvider", cacheKey);
    }

    private boolean isSystemOrg() {
        TenantData tenant = getTenant();
        return tenant != null && Constants.SYS_ORG_ID.equals(getTenant().getOrganization().getOrgId());
    }
}
