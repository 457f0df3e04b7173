/*
 * Adds the strings and flag that describe a right to EntitySpec. All strings start null and
 * readOnly starts false, so a new right is writable until setReadOnly(true) is called.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * A right: its name, localization bundle key, category, the service namespace it belongs to (for
 * rights of external services) and whether it is read-only.
 */
public class RightSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private String bundleKey;
   private String category;
   /**
    * Nothing here ties serviceNamespace to category or bundleKey, and any of the three may stay
    * null.
    */
   private String serviceNamespace;
   private boolean readOnly;

   public String getBundleKey() {
      return bundleKey;
   }

   public void setBundleKey(String bundleKey) {
      this.bundleKey = bundleKey;
   }

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public String getServiceNamespace() {
      return serviceNamespace;
   }

   public void setServiceNamespace(String serviceNamespace) {
      this.serviceNamespace = serviceNamespace;
   }

   public boolean isReadOnly() {
      return readOnly;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }
}
