/*
 * Authenticates a user over NTLM as a JAAS LoginModule by opening an SMB session with jcifs
 * against a domain controller. login gathers the username, the password and the controller's host
 * name through the callback handler, resolves the host and calls logon. On success it keeps the
 * resulting NtlmPasswordAuthentication. commit adds that object to the Subject's principals, while
 * abort and logout remove it and reset the state. The defaultDomain option supplies the domain
 * when the username has no prefix, and the clearPass option wipes the shared-state credentials
 * after every login attempt.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

public class NtlmLoginModule implements LoginModule {
    /**
     * These sharedState keys are removed after login when clearPass is on.
     */
    private static final String USERNAME = "javax.security.auth.login.name";
    private static final String PASSWORD = "javax.security.auth.login.password";
    private Subject subject;
    private CallbackHandler handler;
    private Map<String,?> sharedState;
    private NtlmPasswordAuthentication authentication;
    private Map<String,?> options;
    private UniAddress ldapHost;
    private String defaultDomain;
    private boolean clearPass;
    
    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
        this.sharedState = sharedState;
        this.options = options;
        
        defaultDomain = (String) options.get("defaultDomain");    
        
        // Only the text "true", in any case, turns this on; a missing option gives false.
        clearPass = Boolean.valueOf((String)options.get("clearPass"));
    }
    
    @Override
    public boolean login() throws LoginException {
        try {
            String username = null;
            char[] password = null;
            String dc = null;

            if (handler == null) {
                throw new LoginException("No callback handler provided to gather credentials.");
            }

            List<Callback> callbackList = new ArrayList<Callback>();
            callbackList.add(new NameCallback("Username: "));
            callbackList.add(new PasswordCallback("Password: ", false));
            callbackList.add(new TextInputCallback("DomainController: "));

            Callback[] callbacks = callbackList.toArray(new Callback[0]);

            try {
                handler.handle(callbacks);
            }
            catch (Exception ex) {
                throw new LoginException("Unable to log in: " + ex);
            }
            
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback passwordCallback = (PasswordCallback)callbacks[i];

                    // Copies the password into a local array, then clears the callback's stored
                    // value and overwrites the returned array with spaces. A null password is
                    // treated as empty.
                    char[] pwd = passwordCallback.getPassword();
                    if (pwd == null) {
                        pwd = new char[0];
                    }
                    password = new char[pwd.length];
                    System.arraycopy(pwd, 0, password, 0, pwd.length);
                    passwordCallback.clearPassword();
                    for (int j = pwd.length - 1; j >= 0; j--) {
                        pwd[j] = ' ';
                    }
                }
                else if (callbacks[i] instanceof NameCallback) {
                    username = ((NameCallback)callbacks[i]).getName();
                }
                else if (callbacks[i] instanceof TextInputCallback) {
                    dc = ((TextInputCallback)callbacks[i]).getText();
                }
            }

            try {
                ldapHost = UniAddress.getByName(dc);
            } 
            catch (UnknownHostException ex) {
                throw new IllegalStateException("Unable to locate host: " + options.get("domainController"));
            }
            
            // logon returns null both for rejected credentials and for a missing host, and either
            // case becomes a FailedLoginException.
            authentication = logon(username, password);
            if (authentication == null) {
                throw new FailedLoginException("Unable to authenticate " + username + ".");
            }

            return true;
        }
        finally {
            // Runs whether login succeeds or throws. It removes the shared username and overwrites
            // the shared password array before removing it.
            if (clearPass) {
                sharedState.remove(USERNAME);
                char[] pwd = (char[])sharedState.get(PASSWORD);
                if (pwd != null) {
                    sharedState.remove(PASSWORD);

                    for (int i = pwd.length -1; i >= 0; i--) {
                        pwd[i] =' ';
                    }

                }
            }
        }
    }
    
    @Override
    public boolean commit() throws LoginException {
        // Returns false, adding nothing, when login did not produce an authentication.
        if (authentication == null)
            return false;

        subject.getPrincipals().add(authentication);
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        if (authentication == null) 
            return false;


        subject.getPrincipals().remove(authentication);
        authentication = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        // Returns true even when there is nothing to remove. For a read-only Subject the principal
        // stays, but this module's state is still reset.
        if (authentication == null) 
            return true;

        if(!subject.isReadOnly()) {
            subject.getPrincipals().remove(authentication);
        }
        authentication = null;
        return true;
    }

    /**
     * The domain is the part before the first backslash, or before the first slash when there is
     * no backslash. For example, "CORP\alice" and "CORP/alice" give domain "CORP" and user
     * "alice", and "alice" uses defaultDomain. Overwrites the caller's password array with spaces.
     */
    protected NtlmPasswordAuthentication logon(String username, char[] password) {
        if (ldapHost == null) {
            return null;
        }

        int index = username != null ? username.indexOf('\\') : -1;
        if (index == -1) {
            index = (username != null ? username.indexOf('/') : -1);
        }
        String domain = (index != -1) ? username.substring(0, index) : null;
        if (index != -1) {
            username = username.substring(index + 1);
        }
        if (domain == null) {
            domain = defaultDomain;
        }
        if (password == null) {
            password = new char[0];
        }

        NtlmPasswordAuthentication authentication = new NtlmPasswordAuthentication(domain, username, new String(password));

        try {
            SmbSession.logon(ldapHost, authentication);
        }
        catch (SmbException ex) {
            // jcifs signals both rejected credentials and connection failures with SmbException,
            // so either one yields null.
            authentication = null;
        }

        for (int i = password.length -1; i >= 0; i--) {
            password[i] = ' ';
        }
        return authentication;
    }

}
