/*
 * Creation flag for a resource, read through VirtualCenterModel.getStatus in this code.
 */
package com.vmware.vcloud.common.model;

/**
 * Creation state of a resource: NOT_READY while an operation on it is in progress, READY when it
 * can be used.
 */
public enum ResourceCreationStatus {
   NOT_READY,
   READY
}
