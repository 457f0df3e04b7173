package com.vmware.vcloud.api.presentation.entity.security;

import com.vmware.vcloud.api.presentation.service.MessageId;

import java.util.Arrays;

/**
 * The caller may not perform the operation. The message is the message id of the reason,
 * followed by its arguments.
 */
public class OperationDeniedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public OperationDeniedException() {
      super("Operation denied");
   }

   public OperationDeniedException(MessageId messageId, Object... args) {
      super(messageId + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args)));
   }
}
