/*
 * Subclasses fix the status and the message id; the text is built only when asked for, in
 * getLocalizedMessage, which getMessage also returns. Only the locale can change after
 * construction.
 */
package com.vmware.vcloud.api.presentation.service;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * An error reported to a client of the presentation services: an HTTP status code (the major
 * error code), a message id with its arguments, and the locale to show the message in. With no
 * message id, the arguments themselves are the message.
 */
public class PresentationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final int majorErrorCode;
   private final MessageId messageId;
   private final Object[] messageArguments;
   /**
    * The one mutable field; it is null until setLocale runs, and while it is null, formatting uses
    * the JVM default locale.
    */
   private Locale locale;

   public PresentationException(int majorErrorCode, Throwable cause, MessageId messageId,
         Object... messageArguments) {
      super(cause);
      this.majorErrorCode = majorErrorCode;
      this.messageId = messageId;
      // A varargs call that passes null gives a null array, so it is replaced with an empty one,
      // and the later length checks need no null test.
      this.messageArguments = messageArguments == null ? new Object[0] : messageArguments;
   }

   public int getMajorErrorCode() {
      return majorErrorCode;
   }

   /**
    * A name for the kind of error, from the major error code.
    */
   public String getMinorErrorCode() {
      switch (majorErrorCode) {
      case 400:
         return "BAD_REQUEST";
      case 401:
         return "UNAUTHORIZED";
      case 403:
         return "ACCESS_TO_RESOURCE_IS_FORBIDDEN";
      case 404:
         return "RESOURCE_NOT_FOUND";
      default:
         // Codes not listed fall by range: 409 gives BAD_REQUEST and 503 gives
         // INTERNAL_SERVER_ERROR.
         return majorErrorCode < 500 ? "BAD_REQUEST" : "INTERNAL_SERVER_ERROR";
      }
   }

   public MessageId getMessageId() {
      return messageId;
   }

   public Object[] getMessageArguments() {
      return messageArguments;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   @Override
   public String getMessage() {
      return getLocalizedMessage();
   }

   /**
    * The message id's text with the arguments filled in. Only English texts exist, so the locale
    * does not change the text.
    */
   @Override
   public String getLocalizedMessage() {
      if (messageId != null) {
         // The locale affects only how numbers and dates in the arguments are formatted, since the
         // pattern itself is always English.
         MessageFormat format = new MessageFormat(messageId.getMessage(),
               locale == null ? Locale.getDefault() : locale);
         return format.format(messageArguments);
      }
      // Without a message id, one argument is printed on its own and two or more as [a, b]. With
      // none, the cause's message is used, and with no cause the result is null.
      if (messageArguments.length == 1) {
         return String.valueOf(messageArguments[0]);
      }
      if (messageArguments.length > 1) {
         return Arrays.toString(messageArguments);
      }
      return getCause() == null ? null : getCause().getMessage();
   }
}
