/*
 * Two plain constants with no stored values or behaviour of their own.
 */
package com.vmware.ssdc.library.types;

/**
 * Whether a mail failure is thrown to the caller or only logged.
 */
public enum EnumEmailerExceptionHandling {
   IgnoreAllExceptions,
   ThrowAllExceptions
}
