/*
 * A single-method function from an input type to an output type.
 */
package com.vmware.ssdc.util;

/**
 * Turns one value into another, for CollectionUtils.ConvertAll.
 */
public interface Converter<I, O> {

   O Invoke(I input);
}
