/*
 * Callback returning T that may throw only its declared checked E.
 */
package com.vmware.vcloud.common;

/**
 * Like {@link RunnableContext}, for work that may throw a checked exception of type E.
 */
public interface RunnableContextException<T, E extends Exception> {

   T run() throws E;
}
