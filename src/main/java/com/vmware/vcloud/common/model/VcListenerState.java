/*
 * Five listener states carried by VcenterRuntimeModel.listenerState and printed by name in its
 * toString.
 */
package com.vmware.vcloud.common.model;

/**
 * State of the listener a cell holds on a vCenter server. INVALID_SETTINGS and UNSUPPORTED mark
 * vCenters no cell may listen to; ADMIN_DISCONNECTED one the administrator disconnected.
 */
public enum VcListenerState {
   CONNECTED,
   DISCONNECTED,
   ADMIN_DISCONNECTED,
   INVALID_SETTINGS,
   UNSUPPORTED
}
