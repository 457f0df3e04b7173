/*
 * Fixes status 500 and keeps the cause; without a message id or arguments, the message falls back
 * to the cause's message.
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * A failure of the server acting as an extension of a vCenter server (HTTP 500). Its message is
 * not shown to users.
 */
public class VcdAsVcExtensionException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public VcdAsVcExtensionException(Throwable cause, MessageId messageId, Object... args) {
      super(500, cause, messageId, args);
   }
}
