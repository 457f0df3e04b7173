/*
 * Checked, unlike PresentationException, so every method that declares it makes its callers catch
 * it or declare it in turn.
 */
package com.vmware.vcloud.backendbase.callout;

/**
 * A collaboration handler could not tell its endpoint about a collaboration.
 */
public class CalloutCollaborationHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalloutCollaborationHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
