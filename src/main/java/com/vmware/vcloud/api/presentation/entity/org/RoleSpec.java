/*
 * Adds a single bundleKey string to EntitySpec. It starts null and is stored and returned as
 * given, with no checking.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * A role. The bundle key names the localized text of a built-in role.
 */
public class RoleSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private String bundleKey;

   public String getBundleKey() {
      return bundleKey;
   }

   public void setBundleKey(String bundleKey) {
      this.bundleKey = bundleKey;
   }
}
