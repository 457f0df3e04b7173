/*
 * Exposes localization reads to anonymous callers and bundle upload and cleanup to system
 * administrators, passing all storage work to LocalizationResourceManager. getAllResources
 * chooses, for each service namespace, the first locale in the caller's preference chain that the
 * namespace supports.
 */
package com.vmware.ssdc.backendbase.services.impl;

import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.services.LocalizationResourceManager;
import com.vmware.vcloud.api.presentation.entity.common.LocalizationResourceSpec;
import com.vmware.vcloud.api.presentation.service.LocalizationService;
import com.vmware.vcloud.backendbase.annotation.security.Secure;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public class LocalizationServiceImpl implements LocalizationService {

    private LocalizationResourceManager localizationResourceManager;

    @Required
    public void setLocalizationResourceManager(LocalizationResourceManager localizationResourceManager) {
        this.localizationResourceManager = localizationResourceManager;
    }

    @Override
    @Secure(level = Secure.AccessLevel.ANONYMOUS)
    public String getLocalizationTemplate(String serviceName, String locale, String key) {
        assert !StringUtils.isEmpty(key);
        Map<String, String> localizationResource = getLocalizationResource(serviceName, locale);
        // Returns null when there is no resource for the service and locale, or when the key is
        // absent.
        return localizationResource != null ? localizationResource.get(key) : null;
    }

    
    @Override
    @Secure(level = Secure.AccessLevel.ANONYMOUS)
    public Map<String, String> getLocalizationResource(String serviceName, String locale) {
        assert !StringUtils.isEmpty(locale);
        return localizationResourceManager.getLocalizationResource(serviceName, locale);
    }


    @Secure(Operation.SYS_ADMIN_ONLY)
    public URL initiateBundleUpload(String serviceName, Long sizeInBytes) {
        assert !StringUtils.isEmpty(serviceName);
        assert sizeInBytes > 0;

        return localizationResourceManager.initiateBundleUpload(serviceName, sizeInBytes); 
    }

    
    @Secure(level = Secure.AccessLevel.ANONYMOUS)
    public Collection<LocalizationResourceSpec> getAllResources(Collection<String> localeChain) {
        assert !localeChain.isEmpty();

        Collection<LocalizationResourceSpec> result = new ArrayList<LocalizationResourceSpec>();
        for (String serviceNamespace : localizationResourceManager.getAllServiceNames()) {
            List<String> supportedLocales = localizationResourceManager.getLocales(serviceNamespace);
            // Namespaces whose locale list is null are left out of the result.
            if (supportedLocales != null) {
                String resultLocale = null;
                Map<String, String> entries = null;
                // The first supported locale in chain order wins; chain [fr_FR, en] with supported
                // [en, de] gives en. If none matches, the spec is still added with null locale and
                // null entries.
                for (String locale : localeChain) {
                    if (supportedLocales.contains(locale)) {
                        resultLocale = locale;
                        entries = localizationResourceManager.getLocalizationResource(serviceNamespace, resultLocale);
                        break;
                    }
                }
                LocalizationResourceSpec spec = new LocalizationResourceSpec(serviceNamespace, resultLocale, entries);
                result.add(spec);
            }
        }
        return result;
    }


    @Secure(Operation.SYS_ADMIN_ONLY)
    public void deleteOldExternalLocalizationResources() {
        // Any authorization beyond SYS_ADMIN_ONLY and all filtering are left to the manager.
        localizationResourceManager.deleteOldExternalLocalizationResources();
    }

}
