/*
 * An unchecked exception, so methods may throw it without declaring it. Its message is always "Not
 * authenticated".
 */
package com.vmware.vcloud.api.presentation.entity.security;

/**
 * The operation needs a logged-in user and the caller is not one.
 */
public class NotAuthenticatedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NotAuthenticatedException() {
      super("Not authenticated");
   }
}
