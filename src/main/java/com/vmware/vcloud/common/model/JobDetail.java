/*
 * Holds the detail text with a link to its Jobs row; id has no accessor, and job can only be set.
 */
package com.vmware.vcloud.common.model;

/**
 * The full detail text (usually a stack trace) of one job, kept apart from the jobs row. It
 * shares the job's id.
 */
public class JobDetail {

   private BaseObjectId id;
   private Jobs job;
   private String fullDetail;

   public void setJob(Jobs job) {
      this.job = job;
   }

   public String getFullDetail() {
      return fullDetail;
   }

   public void setFullDetail(String fullDetail) {
      this.fullDetail = fullDetail;
   }
}
