/*
 * Static checks on futures that turn every outcome other than success into IllegalStateException.
 */
package com.vmware.vcloud.fabric.foundation.futures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Checks on futures.
 */
public final class FutureUtil {

   private FutureUtil() {
   }

   /**
    * Throws IllegalStateException with the message if the future is not done, was cancelled or
    * completed with an exception (then the exception is the cause).
    */
   public static void checkCompletedFuture(Future<?> future, String message) {
      // Checked first, so the get below returns at once instead of waiting.
      if (!future.isDone()) {
         throw new IllegalStateException(message + " (the future is not done)");
      }
      try {
         future.get();
      } catch (ExecutionException e) {
         // The cause is unwrapped to the exception the task failed with. For example, an
         // IOException from a failed upload in ImportSocket becomes the cause directly.
         throw new IllegalStateException(message, e.getCause());
      } catch (CancellationException e) {
         throw new IllegalStateException(message, e);
      } catch (InterruptedException e) {
         // Catching the interrupt cleared the thread's flag; this restores it so callers further
         // up still see it.
         Thread.currentThread().interrupt();
         throw new IllegalStateException(message, e);
      }
   }
}
