/*
 * Fixes status 500, which getMinorErrorCode maps through its default branch to
 * INTERNAL_SERVER_ERROR; the cause is optional.
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * The server failed (HTTP 500).
 */
public class InternalServerErrorException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public InternalServerErrorException(MessageId messageId, Object... args) {
      super(500, null, messageId, args);
   }

   public InternalServerErrorException(Throwable cause, MessageId messageId, Object... args) {
      super(500, cause, messageId, args);
   }
}
