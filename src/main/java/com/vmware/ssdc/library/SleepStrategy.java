package com.vmware.ssdc.library;

/**
 * How long to wait before the next try of something that failed.
 */
public interface SleepStrategy {

   /**
    * Waits. An interrupt ends the wait early and leaves the thread's interrupt flag set.
    */
   void sleep();
}
