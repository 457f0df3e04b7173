/*
 * Two comparison modes; any value but OrdinalIgnoreCase, null included, makes StringHelper.equals
 * case-sensitive.
 */
package com.vmware.ssdc.util;

/**
 * How StringHelper.equals compares: character by character, or ignoring case.
 */
public enum StringComparison {
   Ordinal,
   OrdinalIgnoreCase
}
