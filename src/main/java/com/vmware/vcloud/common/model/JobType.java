/*
 * Maps job kinds to the int that Jobs.jobType holds; getJobType turns such an int back into a
 * constant.
 */
package com.vmware.vcloud.common.model;

/**
 * What kind of job-like record a Jobs row is. Stored in the jobs table by its value.
 */
public enum JobType {
   JOB(1);

   private final int value;

   JobType(int value) {
      this.value = value;
   }

   public int getValue() {
      return value;
   }

   /**
    * An unknown value throws IllegalArgumentException.
    */
   public static JobType getJobType(int value) {
      for (JobType type : values()) {
         if (type.value == value) {
            return type;
         }
      }
      // The message is only the number, e.g. "7" for an unknown value 7.
      throw new IllegalArgumentException(Integer.toString(value));
   }
}
