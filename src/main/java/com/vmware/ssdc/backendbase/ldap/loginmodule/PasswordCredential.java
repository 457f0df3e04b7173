/*
 * Pairs a user name with a password held as a char array. The array is stored and returned just as
 * it was passed, so a caller that clears it afterwards clears it here too.
 */
package com.vmware.ssdc.backendbase.ldap.loginmodule;

/**
 * A user name and password, kept as a private credential of the Subject handed to
 * VcloudLdapLoginModule.
 */
public class PasswordCredential {

    private final String username;
    private final char[] password;

    public PasswordCredential(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }
}
