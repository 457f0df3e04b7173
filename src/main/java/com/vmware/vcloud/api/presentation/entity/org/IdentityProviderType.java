package com.vmware.vcloud.api.presentation.entity.org;

/**
 * Where a user or group comes from: the organization's own (integrated: local or LDAP) sources,
 * or a SAML identity provider.
 */
public enum IdentityProviderType {
   INTEGRATED,
   SAML
}
