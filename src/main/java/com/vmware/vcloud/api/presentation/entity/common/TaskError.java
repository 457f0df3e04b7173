package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;

/**
 * The error of a failed task: the HTTP status code, the kind of error, the message and, for
 * administrators, the stack trace.
 */
public class TaskError implements Serializable {

   private static final long serialVersionUID = 1L;

   private int majorErrorCode;
   private String minorErrorCode;
   private String message;
   private String stackTrace;

   public int getMajorErrorCode() {
      return majorErrorCode;
   }

   public void setMajorErrorCode(int majorErrorCode) {
      this.majorErrorCode = majorErrorCode;
   }

   public String getMinorErrorCode() {
      return minorErrorCode;
   }

   public void setMinorErrorCode(String minorErrorCode) {
      this.minorErrorCode = minorErrorCode;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public String getStackTrace() {
      return stackTrace;
   }

   public void setStackTrace(String stackTrace) {
      this.stackTrace = stackTrace;
   }
}
