/*
 * The constant's name is what ObjectLock stores as the lock type, e.g. "EXCLUSIVE".
 */
package com.vmware.vcloud.common.lock;

/**
 * How an object is locked. EXCLUSIVE: by one holder only.
 */
public enum LockType {
   EXCLUSIVE
}
