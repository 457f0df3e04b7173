/*
 * As a standard MBean its method names become the JMX attribute and operation names, so renaming
 * one changes what management clients see.
 */
package com.vmware.vcloud.scheduler.impl;

/**
 * Management interface (JMX) to put this cell's background processing into standby and resume it.
 */
public interface ISchedulerControllerMBean {

   /** Number of jobs and activities running now. */
   int getJobCount();

   void standby();

   void resume();

   boolean isActive();
}
