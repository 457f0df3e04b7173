/*
 * Unchecked, so callers need not declare it; the message given to the constructor is the only
 * detail it carries.
 */
package com.vmware.ssdc.backendbase.services;

/**
 * Thrown when a service a job needs is not available yet, as happens while the cell starts.
 */
public class ServiceNotInitializedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ServiceNotInitializedException(String message)
    {
        super(message);
    }
}
