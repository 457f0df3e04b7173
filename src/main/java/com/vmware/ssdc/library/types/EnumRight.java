/*
 * One constant without a stored value; its name identifies the right.
 */
package com.vmware.ssdc.library.types;

/**
 * Rights named in authorization annotations.
 */
public enum EnumRight {
   GroupDelete
}
