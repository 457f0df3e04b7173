/*
 * Two choices for message storage: in memory or persistent.
 */
package com.vmware.vcloud.backendbase.federation;

/**
 * Where SAML messages waiting for their response are kept.
 */
public enum StorageType {
   IN_MEMORY,
   PERSISTENT
}
