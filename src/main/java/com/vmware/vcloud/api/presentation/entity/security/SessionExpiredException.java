/*
 * An unchecked exception whose message is always "Session expired". It carries no cause or other
 * detail.
 */
package com.vmware.vcloud.api.presentation.entity.security;

/**
 * The caller's session has expired.
 */
public class SessionExpiredException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SessionExpiredException() {
      super("Session expired");
   }
}
