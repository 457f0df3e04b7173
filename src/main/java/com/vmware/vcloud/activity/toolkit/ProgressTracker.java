package com.vmware.vcloud.activity.toolkit;

/**
 * Counts the work of an activity: work done against work remaining.
 */
public class ProgressTracker {

   private int worked;
   private int remaining;
   private boolean done;

   public synchronized void setTotalRemainingWork(int work) {
      remaining = work;
   }

   public synchronized void addWork(int work) {
      remaining += work;
   }

   public synchronized void worked(int work) {
      worked += work;
      remaining = Math.max(0, remaining - work);
   }

   public synchronized void done() {
      worked += remaining;
      remaining = 0;
      done = true;
   }

   /** Percent done, 0 to 100. */
   public synchronized int getPercentDone() {
      if (done) {
         return 100;
      }
      int total = worked + remaining;
      return total == 0 ? 0 : worked * 100 / total;
   }

   @Override
   public synchronized String toString() {
      return "ProgressTracker [" + getPercentDone() + "%]";
   }
}
