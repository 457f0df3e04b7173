/*
 * Fixes status 400 with no cause; the array fills the message's placeholders, and a null array
 * becomes an empty one.
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * A user or an organization already runs as many operations as it may (HTTP 400).
 */
public class OperationLimitsExceededException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public OperationLimitsExceededException(MessageId messageId, Object[] args) {
      super(400, null, messageId, args);
   }
}
