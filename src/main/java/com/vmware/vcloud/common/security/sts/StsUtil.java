/*
 * Decides the STS finder mode from stored configuration on every call, with no caching, so a
 * change to the stored lookup service URL shows on the next call.
 */
package com.vmware.vcloud.common.security.sts;

import com.vmware.vcloud.common.configuration.ConfigurationService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Tells where the vSphere STS is found.
 */
public class StsUtil {

   /**
    * NO_STS: no vSphere SSO integration. LOOKUP_SERVICE: the STS is found through the lookup
    * service the program is registered with.
    */
   public enum STS_FINDER_MODE {
      NO_STS,
      LOOKUP_SERVICE
   }

   private ConfigurationService configurationService;

   /**
    * LOOKUP_SERVICE while a lookup service URL is stored (the program is registered), else NO_STS.
    */
   public STS_FINDER_MODE getStsFinderMode() {
      // isNotEmpty treats both a missing (null) value and an empty string as not registered, while
      // a value of only spaces still counts as set.
      if (StringUtils.isNotEmpty(configurationService.getString("lookupservice.url"))) {
         return STS_FINDER_MODE.LOOKUP_SERVICE;
      }
      return STS_FINDER_MODE.NO_STS;
   }

   @Required
   public void setConfigurationService(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }
}
