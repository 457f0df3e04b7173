/*
 * Final event carrying an activity's result, which may be null. ActivityFutureTask returns it from
 * get.
 */
package com.vmware.vcloud.activity.events;

/**
 * The activity finished successfully with this result.
 */
public class ResultActivityEvent extends ActivityEvent {

   private final Object result;

   public ResultActivityEvent(Object result) {
      this.result = result;
   }

   public Object getResult() {
      return result;
   }

   @Override
   public String toString() {
      return "ResultActivityEvent [" + result + "]";
   }
}
