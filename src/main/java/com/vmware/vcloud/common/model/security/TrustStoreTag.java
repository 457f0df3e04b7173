package com.vmware.vcloud.common.model.security;

/**
 * What a stored trust store is for; at most one store per tag.
 */
public enum TrustStoreTag {
   /** Certificates of the vCenter servers. */
   VSPHERE,
   /** Certificates of the vSphere single sign-on (STS) service. */
   VSPHERE_STS
}
