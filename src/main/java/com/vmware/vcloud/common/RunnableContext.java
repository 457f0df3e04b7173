/*
 * Callback returning one result of type T; no checked exceptions.
 */
package com.vmware.vcloud.common;

/**
 * A piece of work run by an executor inside some context (a conversation, a thread context).
 */
public interface RunnableContext<T> {

   T run();
}
