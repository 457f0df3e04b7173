/*
 * Carries the login name and the LdapSpec to authenticate against among the Subject's principals.
 * It overrides neither equals nor hashCode, so two principals match only when they are the same
 * object.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;

import java.security.Principal;

/**
 * The principal that tells VcloudLdapLoginModule who logs in and against which LDAP settings.
 */
public class VcloudLdapLoginModulePrincipal implements Principal {

    private final String name;
    private final LdapSpec provider;

    public VcloudLdapLoginModulePrincipal(String name, LdapSpec provider) {
        this.name = name;
        this.provider = provider;
    }

    @Override
    public String getName() {
        return name;
    }

    public LdapSpec getLdapProvider() {
        return provider;
    }
}
