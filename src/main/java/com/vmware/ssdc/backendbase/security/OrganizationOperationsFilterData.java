package com.vmware.ssdc.backendbase.security;

/**
 * The data required by the {@link OrganizationOperationsFilter operations
 * filter}.
 *
 */
public class OrganizationOperationsFilterData extends OperationsOrgFilterDataBase {

    /**
     * Fixed version so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All three flags default to false, so a freshly constructed instance reports a disabled
     * organization without LDAP or SAML until the setters are called.
     */
    private boolean enabled;

    private boolean isLdapEnabled;

    private boolean isSamlEnabled;

    /**
     * No-argument constructor; callers must set each flag through its setter.
     */
    public OrganizationOperationsFilterData() {

    }

    /**
     * Sets whether the organization is enabled.
     *
     * @param enabled
     *            - true if the organization is enabled, false otherwise
     */
    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    /**
     * @return whether the organization is enabled
     */
    public boolean isEnabled() {

        return enabled;
    }

    /**
     * @return Whether LDAP is enabled for this Organization.
     */
    public boolean isLdapEnabled() {

        return isLdapEnabled;
    }

    /**
     * Set whether LDAP is enabled for this Organization.
     *
     * @param isLdapEnabled
     *            - true if Organization is configured with LDAP
     */
    public void setLdapEnabled(boolean isLdapEnabled) {

        this.isLdapEnabled = isLdapEnabled;
    }

    /**
     * @return Whether SAML is enabled for this Organization.
     */
    public boolean isSamlEnabled() {

        return isSamlEnabled;
    }

    /**
     * Set whether SAML is enabled for this Organization.
     *
     * @param isSamlEnabled
     *            - true if Organization is configured with SAML
     */
    public void setSamlEnabled(boolean isSamlEnabled) {

        this.isSamlEnabled = isSamlEnabled;
    }

}
