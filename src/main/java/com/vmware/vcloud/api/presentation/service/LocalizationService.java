/*
 * Texts are addressed by service namespace, locale and key: getLocalizationTemplate reads one key,
 * getLocalizationResource reads a whole map, and getAllResources walks a locale chain. New bundles
 * arrive in two steps, with initiateBundleUpload giving the URL that the bundle is then sent to.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.LocalizationResourceSpec;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * The localized texts of services: read by namespace and locale, uploaded as bundles.
 */
public interface LocalizationService {

   /**
    * The text of one key, or null if the resource or the key is missing.
    */
   String getLocalizationTemplate(String serviceName, String locale, String key);

   Map<String, String> getLocalizationResource(String serviceName, String locale);

   /**
    * Starts the upload of a bundle of the given size; returns where to send it.
    */
   URL initiateBundleUpload(String serviceName, Long sizeInBytes);

   /**
    * For each service namespace, its texts in the first locale of the chain it supports.
    */
   Collection<LocalizationResourceSpec> getAllResources(Collection<String> localeChain);

   void deleteOldExternalLocalizationResources();
}
