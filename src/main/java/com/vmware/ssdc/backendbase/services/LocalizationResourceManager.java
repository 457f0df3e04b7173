/*
 * Declares how localization string maps are stored, listed and read by service name and locale,
 * how a bundle upload of a given size starts, and how old external resources are cleaned up.
 */
package com.vmware.ssdc.backendbase.services;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LocalizationResourceManager
{

    Map<String, String> getLocalizationResource(String serviceName, String locale);
    public URL initiateBundleUpload(String locale, long resourcesBundleSize);
    public Set<String> getAllServiceNames();
    public void addlocalizationResource(String serviceName, String localeToUse,Map<String, String> localizationResources);
    public void deleteOldExternalLocalizationResources();
    public List<String> getLocales(String serviceName);
}
