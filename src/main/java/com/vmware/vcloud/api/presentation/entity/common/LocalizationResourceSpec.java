package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;
import java.util.Map;

/**
 * The localized texts of one service namespace in one locale, by key.
 */
public class LocalizationResourceSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String serviceNamespace;
   private final String locale;
   private final Map<String, String> entries;

   public LocalizationResourceSpec(String serviceNamespace, String locale, Map<String, String> entries) {
      this.serviceNamespace = serviceNamespace;
      this.locale = locale;
      this.entries = entries;
   }

   public String getServiceNamespace() {
      return serviceNamespace;
   }

   public String getLocale() {
      return locale;
   }

   public Map<String, String> getEntries() {
      return entries;
   }
}
