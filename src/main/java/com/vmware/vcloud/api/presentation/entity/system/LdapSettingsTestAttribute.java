/*
 * Nine constants: the seven user properties first, then the two group ones. values() and ordinal()
 * follow that order.
 */
package com.vmware.vcloud.api.presentation.entity.system;

/**
 * The user and group properties whose LDAP attribute mapping a settings test checks. Test results
 * are listed in this order.
 */
public enum LdapSettingsTestAttribute {
   USERNAME,
   USER_DISPLAY_NAME,
   USER_EMAIL,
   USER_GIVEN_NAME,
   USER_OBJECT_IDENTIFIER,
   USER_SURNAME,
   USER_TELEPHONE,
   GROUP_NAME,
   GROUP_OBJECT_IDENTIFIER
}
