/*
 * NO_CHANGE, or one of four USING_ values naming the resulting mode.
 */
package com.vmware.ssdc.backendbase;

/**
 * What an update of an organization's LDAP settings changed.
 */
public enum OrgLdapUpdateResult {
   NO_CHANGE,
   USING_CUSTOM,
   USING_NONE,
   USING_SYSTEM,
   USING_SYSTEM_WITH_CUSTOM_OU
}
