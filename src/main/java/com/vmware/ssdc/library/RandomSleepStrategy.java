/*
 * The back-off bound is per-instance state that never shrinks, so one instance paces one sequence
 * of retries.
 */
package com.vmware.ssdc.library;

import java.util.Random;

/**
 * Random exponential back-off: the n-th sleep lasts a random time between half and all of a
 * bound that starts at the initial time and doubles after each sleep, up to the maximum.
 */
public class RandomSleepStrategy implements SleepStrategy {

   private final Random random = new Random();
   private final int maxMillis;
   private int boundMillis;

   public RandomSleepStrategy(int maxMillis, int initialMillis) {
      this.maxMillis = maxMillis;
      this.boundMillis = Math.min(initialMillis, maxMillis);
   }

   @Override
   public synchronized void sleep() {
      int half = boundMillis / 2;
      // With a bound of 1000, half is 500 and nextInt(501) adds 0 to 500, so the sleep lies in
      // 500..1000 ms inclusive.
      long millis = half + random.nextInt(boundMillis - half + 1);
      // 2L keeps the doubling from overflowing int before the cap applies.
      boundMillis = (int) Math.min(2L * boundMillis, maxMillis);
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
