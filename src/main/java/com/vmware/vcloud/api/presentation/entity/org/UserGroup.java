/*
 * Four constants, and name() returns each one's exact spelling.
 */
package com.vmware.vcloud.api.presentation.entity.org;

/**
 * The built-in groups of users an operation can be addressed to.
 */
public enum UserGroup {
   Everyone,
   Administrators,
   NonAdministrators,
   OrgAdministrators
}
