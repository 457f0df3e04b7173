/*
 * Groups the key-to-text entries of one service name and locale. The public constructor sets all
 * three fields, while the protected one leaves every field null.
 */
package com.vmware.vcloud.common.model;

import java.util.Map;

/**
 * The localization entries (key to text) of one service name and locale.
 */
public class LocalizationResourceModel {

   private Long id;
   private String serviceName;
   private String locale;
   private Map<String, String> entries;

   /**
    * For Hibernate.
    */
   protected LocalizationResourceModel() {
   }

   public LocalizationResourceModel(String serviceName, String locale, Map<String, String> entries) {
      this.serviceName = serviceName;
      this.locale = locale;
      // The map is kept by reference, so later changes the caller makes to it show here.
      this.entries = entries;
   }

   public Map<String, String> getEntries() {
      return entries;
   }

   public void setEntries(Map<String, String> entries) {
      this.entries = entries;
   }
}
