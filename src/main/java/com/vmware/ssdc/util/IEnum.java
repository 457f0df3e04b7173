/*
 * EnumUtil.fromValue matches constants by the value getValue returns.
 */
package com.vmware.ssdc.util;

/**
 * An enum constant that carries a stored value of its own, independent of its ordinal.
 */
public interface IEnum<V> {

   V getValue();
}
