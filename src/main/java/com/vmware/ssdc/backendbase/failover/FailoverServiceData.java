/*
 * Subclasses fill in the type and schedule through setRequiredData, add job entries with setData,
 * and supply the naming and job-class methods. The scheduler side reads everything back through
 * the getters.
 */
package com.vmware.ssdc.backendbase.failover;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes one failover service: its type, its schedule (start time, repeat interval in
 * milliseconds, whether it repeats without end), whether Quartz recovers it after a crash, and
 * the job data (copied into the Quartz job data map). Subclasses name the job, group, trigger and
 * job class. Sent between cells inside service action messages, hence serializable.
 */
public abstract class FailoverServiceData implements Serializable {

   private static final long serialVersionUID = 1L;

   private FailoverServiceType serviceType;
   private Date startTime;
   private long repeatInterval;
   private boolean repeatIndefinitely;
   private boolean recoverable;
   /**
    * Final and created empty with the object. getServiceDataMap hands out this same map, so
    * changes made through it change the data. Values must be serializable, or serializing the
    * object fails.
    */
   private final HashMap<String, Object> serviceDataMap = new HashMap<String, Object>();

   /**
    * The four values are set together here; recoverable is set separately and stays false until
    * setRecoverable is called.
    */
   protected void setRequiredData(FailoverServiceType serviceType, Date startTime,
         long repeatInterval, boolean repeatIndefinitely) {
      this.serviceType = serviceType;
      this.startTime = startTime;
      this.repeatInterval = repeatInterval;
      this.repeatIndefinitely = repeatIndefinitely;
   }

   protected void setData(String key, Object value) {
      serviceDataMap.put(key, value);
   }

   public Object getData(String key) {
      return serviceDataMap.get(key);
   }

   /** The job data, by key. */
   public Map<String, Object> getServiceDataMap() {
      return serviceDataMap;
   }

   public FailoverServiceType getServiceType() {
      return serviceType;
   }

   public Date getStartTime() {
      return startTime;
   }

   /**
    * The only schedule value with a public setter, so the start can be moved after construction.
    */
   public void setStartTime(Date startTime) {
      this.startTime = startTime;
   }

   public long getRepeatInterval() {
      return repeatInterval;
   }

   public boolean isRepeatIndefinitely() {
      return repeatIndefinitely;
   }

   public boolean isRecoverable() {
      return recoverable;
   }

   public void setRecoverable(boolean recoverable) {
      this.recoverable = recoverable;
   }

   public abstract String getJobName();

   public abstract String getJobGroup();

   public abstract String getTriggerName();

   public abstract Class<? extends AbstractFailoverServiceJob> getJobClass();

   @Override
   public String toString() {
      // Calls the subclass's getJobGroup and getJobName, so those must not call toString.
      // recoverable is not shown; output looks like "Name[type=Coordinator, job=group.name, ...]".
      return getClass().getSimpleName() + "[type=" + serviceType + ", job=" + getJobGroup() + "."
            + getJobName() + ", startTime=" + startTime + ", repeatInterval=" + repeatInterval
            + ", repeatIndefinitely=" + repeatIndefinitely + ", data=" + serviceDataMap + "]";
   }
}
