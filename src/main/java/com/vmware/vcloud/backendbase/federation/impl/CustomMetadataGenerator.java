/*
 * Customizes the SAML service-provider extended metadata. IdP discovery follows the generator's
 * include-discovery setting, and the security profile is replaced by the injected
 * systemSecurityProfile only when the current tenant belongs to the system organization. Every
 * other tenant keeps the superclass default profile.
 */
package com.vmware.vcloud.backendbase.federation.impl;

import com.vmware.spring.security.multitenancy.context.MultitenantSecurityContext;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.vcloud.common.security.context.TenantData;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataGenerator;

public class CustomMetadataGenerator extends MetadataGenerator {
    private String systemSecurityProfile;

    @Override
    public ExtendedMetadata generateExtendedMetadata() {
        ExtendedMetadata metadata = super.generateExtendedMetadata();
        metadata.setIdpDiscoveryEnabled(isIncludeDiscovery());
        if (isSystemOrg()) {
            metadata.setSecurityProfile(systemSecurityProfile);
        }
        return metadata;
    }

    private boolean isSystemOrg() {
        // The security context must be a MultitenantSecurityContext or the cast throws; a missing
        // tenant or organization counts as not the system organization.
        TenantData tenant = (TenantData) ((MultitenantSecurityContext) SecurityContextHolder.getContext()).getTenant();
        return (tenant != null && tenant.getOrganization() != null && Constants.SYS_ORG_ID.equals(tenant.getOrganization().getOrgId()));
    }

    @Required
    public void setSystemSecurityProfile(String systemSecurityProfile) {
        this.systemSecurityProfile = systemSecurityProfile;
    }
}
