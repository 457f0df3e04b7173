/*
 * Creates LoopTimer instances. The one kind here counts waits, expires once the count reaches
 * maxIterations, and sleeps a fixed interval on each wait.
 */
package com.vmware.ssdc.library;

public class LoopTimerFactory {

   /**
    * A timer that expires after maxIterations waits of intervalMillis each.
    */
   public static LoopTimer makeIterationBoundTimer(final int maxIterations, final long intervalMillis) {
      return new LoopTimer() {

         private int count;

         @Override
         public void start() {
            count = 0;
         }

         @Override
         public boolean hasNotExpired() {
            return count < maxIterations;
         }

         @Override
         public void waitAgain() {
            // Counting before sleeping means an interrupted wait still uses up a try.
            count++;
            try {
               Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
               // Sets the interrupt flag again, which the throwing sleep cleared, so callers still
               // see the interrupt.
               Thread.currentThread().interrupt();
            }
         }

         @Override
         public int getCurrentRetryCount() {
            return count;
         }
      };
   }
}
