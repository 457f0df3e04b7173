/*
 * Gives JAAS one fixed entry. A login context created for "vcloud" gets VcloudLdapLoginModule as a
 * required module with no options. Any other application name gets null, which JAAS treats as
 * having no configuration for that name.
 */
package com.vmware.ssdc.backendbase.ldap;

import com.vmware.ssdc.backendbase.ldap.loginmodule.VcloudLdapLoginModule;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * The program's JAAS configuration for LDAP logins: the application "vcloud" has the single
 * required module VcloudLdapLoginModule, which picks the real module from the LDAP settings in
 * the Subject.
 */
public class VCloudLoginConfiguration extends Configuration {

    private static final String APP_NAME = "vcloud";

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        if (!APP_NAME.equals(name)) {
            return null;
        }
        // A new array and options map are built on every call, so no caller can change the entry
        // that the others receive.
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(VcloudLdapLoginModule.class.getName(),
                    LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())
        };
    }
}
