/*
 * Statuses are stored as the numbers 0 to 5; getEnum maps a number back and gives null for any
 * other.
 */
package com.vmware.ssdc.util;

/**
 * The status of a job, stored in the jobs table by its value.
 */
public enum JobStatus implements IEnum<Integer> {

   STATUS_UNKNOWN(0),
   STATUS_PROGRESS_PREPROCESS(1),
   STATUS_PROGRESS(2),
   STATUS_SUCCESS(3),
   STATUS_FAILURE(4),
   STATUS_ABORTED(5);

   private final int value;

   JobStatus(int value) {
      this.value = value;
   }

   @Override
   public Integer getValue() {
      return value;
   }

   public static JobStatus getEnum(int value) {
      // The int boxes to Integer, matching getValue's type, so equals can succeed.
      return EnumUtil.fromValue(JobStatus.class, value);
   }
}
