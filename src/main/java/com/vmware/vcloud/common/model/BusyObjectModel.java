/*
 * Links a BusyObjectId to the TaskModel holding the object, with plain accessors only.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.common.model.tasks.TaskModel;

/**
 * Marks an object busy for a task. The row exists while the task holds the object.
 */
public class BusyObjectModel {

   private BusyObjectId id;
   private TaskModel task;

   public BusyObjectId getId() {
      return id;
   }

   public void setId(BusyObjectId id) {
      this.id = id;
   }

   public TaskModel getTask() {
      return task;
   }

   public void setTask(TaskModel task) {
      this.task = task;
   }

   @Override
   public String toString() {
      // Prints only the id, so logging a mark never calls the task's toString.
      return "BusyObjectModel [id=" + id + "]";
   }
}
