/*
 * Holds only the base name of the bundle in which the LDAP messages are looked up.
 */
package com.vmware.ssdc.backendbase.ldap;

/**
 * The LDAP messages are looked up by key in the bundle named here.
 */
public class MessageKeys {

    public static final String RESOURCE_BUNDLE_BASENAME = "com.vmware.ssdc.backend.ldap.messagebundle";
}
