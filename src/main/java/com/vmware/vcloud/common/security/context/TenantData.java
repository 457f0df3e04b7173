/*
 * Immutable holder of a tenant name and organization, set once by the constructor and only read
 * afterwards.
 */
package com.vmware.vcloud.common.security.context;

import com.vmware.vcloud.common.model.Organization;

/**
 * The tenant a request is addressed to: its name and organization. The system tenant has no
 * name.
 */
public class TenantData {

   private final String tenantName;
   private final Organization organization;

   public TenantData(String tenantName, Organization organization) {
      // Both values are stored as given, nulls included; a null name is what stands for the system
      // tenant.
      this.tenantName = tenantName;
      this.organization = organization;
   }

   public String getTenantName() {
      return tenantName;
   }

   public Organization getOrganization() {
      return organization;
   }
}
