/*
 * Records the latest job on one object through setters only: the ref key, the job, its stop time,
 * a numeric status, the operation and the user details. The class has no getters.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * One row of the last_jobs table: the latest job run on an object, keyed by the object's ref (its
 * id and type; the name is not part of the key and is not stored). objectType is read from the
 * key's type column and is never written through this class.
 */
public class LastJobs {

   private EntityRef id;
   private String objectType;
   private Jobs jobs;
   private Date stoptime;
   /**
    * A plain int, so it reads 0 until setStatus is called.
    */
   private int status;
   private TaskOperation operation;
   private String userDetails;

   public void setId(EntityRef id) {
      this.id = id;
   }

   public void setJobs(Jobs jobs) {
      this.jobs = jobs;
   }

   public void setStoptime(Date stoptime) {
      this.stoptime = stoptime;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void setOperation(TaskOperation operation) {
      this.operation = operation;
   }

   public void setUserDetails(String userDetails) {
      this.userDetails = userDetails;
   }
}
