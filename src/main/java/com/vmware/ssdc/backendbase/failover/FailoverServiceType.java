/*
 * The three kinds, named in FailoverServiceData.
 */
package com.vmware.ssdc.backendbase.failover;

/**
 * The kinds of failover service a cell runs.
 */
public enum FailoverServiceType {
   Coordinator,
   LockRecovery,
   VimListenerProxy
}
