/*
 * Carried in ServiceActionMessage with its service data.
 */
package com.vmware.ssdc.backendbase.failover;

/**
 * What a cell is asked to do with a failover service.
 */
public enum ServiceAction {
   Start,
   Stop
}
