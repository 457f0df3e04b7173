/*
 * Authenticates a user against a directory through JAAS by choosing a concrete login module from
 * the provider's authentication mechanism and forwarding each lifecycle call to it. initialize
 * must run first. It reads the single VcloudLdapLoginModulePrincipal from the subject, finds the
 * matching password credential and builds the delegate. It then hands the delegate a callback
 * handler that answers name, password and host prompts from that credential and provider, plus a
 * copied option map extended with mechanism-specific settings. The fields provider, auth and
 * loginModule are set there and read by the later login, commit, abort and logout calls.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sun.security.auth.module.LdapLoginModule;
import com.vmware.ssdc.backendbase.ldap.LdapUtility;
import com.vmware.ssdc.backendbase.ldap.NoVerificationSslSocketFactory;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.ssdc.util.NotImplementedException;
import com.vmware.ssdc.util.S;
import com.vmware.vcloud.api.presentation.entity.system.LdapAuthenticationMechanism;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Validate user credentials for multiple LDAP mechanisms.
 * <p/>
 * This is the "FAÇADE" for the LdapLoginModule, the Krb5LoginModule etc.
 * <p/>
 * The main part is in the initialize method, which reads the provider's
 * LdapAuthenticationMechanism and delegates to an internal LoginModule.
 */
public class VcloudLdapLoginModule implements LoginModule {
    /**
     * Splits a Kerberos user name at the first "@" into the user part and the realm part.
     */
    private static final String KERBEROS_REALM_SEPARATOR = "@";

    /**
     * JNDI environment key naming the socket factory class for LDAP connections; it is added only
     * for SIMPLE providers with SSL and accept-all enabled.
     */
    private static final String LDAP_SSL_SOCKET_FACTORY = "java.naming.ldap.factory.socket";

    /**
     * Delegate that does the real work; it stays null until initialize, so any lifecycle call made
     * earlier throws NullPointerException.
     */
    private LoginModule loginModule;

    private LdapSpec provider;

    /**
     * Kept as a field because uppercaseKerbRealm reads it later, when the delegate invokes the
     * callback handler during login.
     */
    private LdapAuthenticationMechanism auth;

    public VcloudLdapLoginModule() {
        super();
    }

    @Override
    public boolean abort() throws LoginException {
        return loginModule.abort();
    }

    @Override
    public boolean commit() throws LoginException {
        return loginModule.commit();
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        // Rejected up front because the principal, and with it the provider, is read from the
        // subject.
        if (subject == null) {
            throw new IllegalArgumentException(S.localize(
                    "com.vmware.ssdc.backend.usermanagement.messagebundle",
                    "SUBJECT_NULL"));
        }
        Set<VcloudLdapLoginModulePrincipal> principals =
            subject.getPrincipals(VcloudLdapLoginModulePrincipal.class);
        // Exactly one principal of this type is required; zero or several would leave the provider
        // ambiguous, so both cases throw.
        if (principals.size() != 1) {
            throw new IllegalArgumentException(
                    S.localize(
                            "com.vmware.ssdc.backend.usermanagement.messagebundle",
                            "SUBJECT_LDAPLOGINMODULEPRINCIPAL"));
        }
        // Passing a one-element array lets toArray fill it with the sole principal.
        VcloudLdapLoginModulePrincipal principal = principals
                .toArray(new VcloudLdapLoginModulePrincipal[1])[0];
        provider = principal.getLdapProvider();
        auth = provider.getAuthenticationType();
        // May be null when no credential's user name matches; the handler then leaves the name and
        // password prompts unanswered.
        PasswordCredential credential = getCredential(subject, principal);
        // Depends on auth, which is set on the line above.
        loginModule = createLoginModule();
        // The delegate shares the caller's subject and shared state but receives its own extended
        // copy of the options.
        loginModule.initialize(subject,
                createCallBackHandler(credential), sharedState,
                appendOptions((Map<String, String>) options));
    }

    /**
     * @return PasswordCredential object which matches the principal name OR null
     */
    private PasswordCredential getCredential(Subject subject,
            VcloudLdapLoginModulePrincipal principal) {
        Set<PasswordCredential> credentials = subject
                .getPrivateCredentials(PasswordCredential.class);
        for (PasswordCredential c : credentials) {
            // A principal with a null name never matches, so getCredential returns null in that
            // case.
            if (principal.getName() != null
                && principal.getName().equals(c.getUsername())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Wire credential supplied by vcloud to LoginModule.
     */
    private CallbackHandler createCallBackHandler(final PasswordCredential credential) {
        // The local class captures credential and reads provider and auth through the enclosing
        // instance each time handle runs.
        class VcloudCallbackHandler implements CallbackHandler {
                public VcloudCallbackHandler() {
                }

                @Override
                public void handle(Callback[] callbacks) throws IOException,
                        UnsupportedCallbackException {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            if (credential != null) {
                                NameCallback nc = (NameCallback) callback;

                                // When lowercase realms are allowed, the name is passed through
                                // unchanged; otherwise a Kerberos realm is upper-cased first.
                                if (DbConfig.LDAP.isKerberosRealmLowerCaseAllowed()) {
                                    nc.setName(credential.getUsername());
                                } else {
                                    nc.setName(uppercaseKerbRealm(credential.getUsername()));
                                }
                            }
                        } else if (callback instanceof PasswordCallback) {
                            if (credential != null) {
                                PasswordCallback pc = (PasswordCallback) callback;
                                pc.setPassword(credential.getPassword());
                            }
                        } else if (callback instanceof TextInputCallback) {
                            // NtlmLoginModule asks for the domain controller: the provider's host
                            ((TextInputCallback) callback).setText(provider.getHostname());
                        } else {
                            // Any other callback type stops the loop with an exception; callbacks
                            // earlier in the array keep the values already set.
                            throw new UnsupportedCallbackException(callback,
                                    "Unrecognized Callback");
                        }
                    }
                }
            }

        return new VcloudCallbackHandler();
    }

    private String uppercaseKerbRealm(String userName) {
        if (auth != LdapAuthenticationMechanism.KERBEROS) {
            return userName;
        }
        if (!userName.contains(KERBEROS_REALM_SEPARATOR)) {
            return userName;
        }
        // A limit of 2 splits only at the first "@", so for "a@b@c" the realm part is "b@c" and
        // the result is "a@B@C".
        String[] names = userName.split(KERBEROS_REALM_SEPARATOR, 2);

        if (names.length != 2) {
            return userName;
        }

        String realmName = names[1].toUpperCase();

        return names[0] + KERBEROS_REALM_SEPARATOR + realmName;
    }

    /**
     * An MD5DIGEST provider makes initialize fail. SIMPLE and any unmatched value, including null,
     * both get the standard LDAP login module.
     */
    private LoginModule createLoginModule() {
        if (auth == LdapAuthenticationMechanism.KERBEROS) {
            return new Krb5LoginModule();
        } else if (auth == LdapAuthenticationMechanism.MD5DIGEST) {
            throw new NotImplementedException();
        } else if (auth == LdapAuthenticationMechanism.NTLM) {
            return new NtlmLoginModule();
        } else if (auth == LdapAuthenticationMechanism.SIMPLE) {
            return new LdapLoginModule();
        } else {
            return new LdapLoginModule();
        }
    }

    /**
     * Translate vcloud properties to options expected by LoginModule.
     */
    private Map<String, String> appendOptions(Map<String, String> options) {
        Map<String,String> clone=cloneOptions(options);
        // Re-read from the provider and shadowing the field; both hold the same value once
        // initialize has run.
        LdapAuthenticationMechanism auth = provider.getAuthenticationType();
        if (auth == LdapAuthenticationMechanism.KERBEROS) {
            // Kerberos settings: try a password from shared state first, skip the ticket cache,
            // allow prompting so the callback handler supplies credentials, and keep the password
            // out of shared state.
            clone.put("tryFirstPass", "true");
            clone.put("useTicketCache", "false");
            clone.put("doNotPrompt", "false");
            clone.put("storePass", "false");
        }
        if (auth == LdapAuthenticationMechanism.MD5DIGEST) {
            throw new NotImplementedException();
        }
        if (auth == LdapAuthenticationMechanism.SIMPLE) {
            // The server URL is built from the provider, and the {USERNAME} placeholder is
            // replaced with the entered name, so the module binds directly as the user.
            clone.put("userProvider", LdapUtility.constructUrl(provider));
            clone.put("authIdentity", "{USERNAME}");
            clone.put("useSSL", String.valueOf(provider.isSsl()));
            // Both flags must be true; SSL alone keeps the default socket factory.
            if (provider.isSsl() && provider.isSslAcceptAll()) {
                clone.put(LDAP_SSL_SOCKET_FACTORY,
                        NoVerificationSslSocketFactory.class.getName());
            }
        }

        // Set for every mechanism, overriding any caller-supplied value.
        clone.put("debug", "true");

        return clone;
    }

    private Map<String, Object> cloneState(
            Map<String, Object> state) {
        Map<String,Object> clone=new HashMap<String, Object>();
        clone.putAll(state);
        return clone;
    }

    private Map<String,String> cloneOptions(Map<String, String> options) {
        // Copies the map so the caller's map is not modified; a null options map makes putAll
        // throw NullPointerException.
        Map<String,String> clone=new HashMap<String, String>();
        clone.putAll(options);

        return clone;
    }

    @Override
    public boolean login() throws LoginException {
        // The result and any LoginException come straight from the delegate chosen in initialize.
        return loginModule.login();
    }

    @Override
    public boolean logout() throws LoginException {
        return loginModule.logout();
    }
}
