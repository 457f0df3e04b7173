/*
 * An LdapException whose message names both usernames and that keeps the clash error as its cause;
 * for oldName "ann" and newName "bob" the message reads "Renaming LDAP user ann to bob clashes
 * with an existing username."
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * Thrown when renaming a user during LDAP sync would give an organization two members with the
 * same username.
 */
public class LdapSyncUserRenameException extends LdapException
{
    private static final long serialVersionUID = 1L;

    public LdapSyncUserRenameException(Throwable cause, String oldName, String newName)
    {
        super(String.format("Renaming LDAP user %1$s to %2$s clashes with an existing username.",
                oldName, newName), cause);
    }
}
