/*
 * Declares how callers register jobs to notify and how they block until the task finishes,
 * optionally bounded by a millisecond timeout.
 */
package com.vmware.ssdc.backendbase.interfaces;

/**
 * A piece of work running on its own thread. Jobs registered through AddJobNotify learn its
 * outcome; the waits join the thread.
 */
public interface IAkimbiTask {

   void AddJobNotify(IJob job);

   void WaitTillDone();

   void WaitTillDone(boolean throwException);

   void WaitTillDone(boolean throwException, int millisecondsTimeout);
}
