/*
 * Reordering the constants changes their ordinal() values and their compareTo order.
 */
package com.vmware.vcloud.api.presentation.entity.system;

/**
 * Which LDAP an organization uses: none, the system's, or its own.
 */
public enum OrgLdapMode {
   NONE,
   SYSTEM,
   CUSTOM
}
