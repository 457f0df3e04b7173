/*
 * Contract for a retry loop: call start first, then alternate expiry checks and waits, reading the
 * retry count whenever it is needed.
 */
package com.vmware.ssdc.library;

/**
 * Paces a retry loop: the loop runs while hasNotExpired() and calls waitAgain() between tries.
 */
public interface LoopTimer {

   /** Starts (or restarts) counting. */
   void start();

   boolean hasNotExpired();

   /**
    * Waits one interval and counts one try. An interrupt ends the wait early and leaves the
    * thread's interrupt flag set.
    */
   void waitAgain();

   /** The number of waits since start(). */
   int getCurrentRetryCount();
}
