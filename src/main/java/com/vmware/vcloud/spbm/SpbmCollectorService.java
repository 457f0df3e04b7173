package com.vmware.vcloud.spbm;

/**
 * The storage-policy collector service, looked up as bean "spbmCollectorService".
 */
public interface SpbmCollectorService {
}
