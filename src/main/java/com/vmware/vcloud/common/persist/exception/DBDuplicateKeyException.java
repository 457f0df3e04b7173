/*
 * Unchecked exception that BaseObjectImpl throws in place of a unique-key constraint violation,
 * keeping that violation as its cause.
 */
package com.vmware.vcloud.common.persist.exception;

/**
 * A write was refused because a row with the same unique key already exists.
 */
public class DBDuplicateKeyException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public DBDuplicateKeyException(Throwable cause) {
      // cause must not be null, because its message is read here and reused as this exception's
      // message.
      super(cause.getMessage(), cause);
   }
}
