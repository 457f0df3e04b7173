/*
 * An unchecked exception that marks input which failed validation, so callers need not declare it.
 */
package com.vmware.vcloud.common.validation;

/**
 * Input failed validation. Its message is meant for the user, so it is shown to non-admins too.
 */
public class VCloudValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;
}
