/*
 * LMException picks USER_VISIBLE by default exactly when it has a message key.
 */
package com.vmware.ssdc.util;

/**
 * Whether the text of an LMException may be shown to any user, or only to administrators.
 */
public enum ExceptionCategory {
   USER_VISIBLE,
   INTERNAL
}
