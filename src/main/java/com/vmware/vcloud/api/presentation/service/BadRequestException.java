/*
 * Fixes the status at 400 for every instance, which makes getMinorErrorCode return BAD_REQUEST.
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * The request was wrong (HTTP 400).
 */
public class BadRequestException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public BadRequestException(MessageId messageId, Object... args) {
      super(400, null, messageId, args);
   }

   public BadRequestException(Throwable cause, MessageId messageId, Object... args) {
      super(400, cause, messageId, args);
   }

   /**
    * A bad request with the given message, caused by the given throwable.
    */
   public static BadRequestException wrap(Throwable cause, MessageId messageId) {
      // Passes no arguments, so the array is empty and any {0} in the message's pattern is printed
      // literally.
      return new BadRequestException(cause, messageId);
   }
}
