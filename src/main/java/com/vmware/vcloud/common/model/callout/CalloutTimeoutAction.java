/*
 * Value returned by CalloutEndpointModel.getTimeoutAction; it stays null until an action is set.
 */
package com.vmware.vcloud.common.model.callout;

/**
 * What happens to a collaboration whose endpoint did not answer before it expired.
 */
public enum CalloutTimeoutAction {
   RESUME,
   ABORT,
   FAIL
}
