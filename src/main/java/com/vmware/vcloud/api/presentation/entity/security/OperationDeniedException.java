/*
 * Unchecked. One constructor uses a fixed message, and the other formats its message with
 * MessageFormat.
 */
package com.vmware.vcloud.api.presentation.entity.security;

import com.vmware.vcloud.api.presentation.service.MessageId;

import java.text.MessageFormat;

/**
 * The caller may not perform the operation. The message is the text of the reason's message id
 * with its arguments filled in.
 */
public class OperationDeniedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public OperationDeniedException() {
      super("Operation denied");
   }

   public OperationDeniedException(MessageId messageId, Object... args) {
      // A placeholder that lacks an argument stays as written, so pattern "{0} of {1}" with args
      // ("a") gives "a of {1}". A null messageId throws NullPointerException.
      super(MessageFormat.format(messageId.getMessage(), args));
   }
}
