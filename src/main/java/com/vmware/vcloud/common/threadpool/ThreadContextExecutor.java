/*
 * Runs a RunnableContext and then always cleans up the thread, whether the work returns or throws.
 * The two execute overloads differ only in that the second lets one checked exception type
 * through.
 */
package com.vmware.vcloud.common.threadpool;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.RunnableContextException;
import com.vmware.vcloud.common.ThreadCleanerManager;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Runs work on a thread that is not serving a request (worker threads, scheduled jobs, message
 * listeners). The work sees the thread's conversation, created on first use; afterwards the
 * conversation is closed (rolling back anything left uncommitted) and the thread-bound call
 * context and request id are cleared, so nothing leaks into the next work on the same thread.
 */
public class ThreadContextExecutor {

   public static <T> T execute(RunnableContext<T> context) {
      try {
         return context.run();
      } finally {
         // Because this is in a finally block, cleanup runs even when run() throws, and the work's
         // exception then continues to the caller.
         cleanUp();
      }
   }

   public static <T, E extends Exception> T execute(RunnableContextException<T, E> context) throws E {
      try {
         // E is inferred from the context, so callers handle exactly the checked exception that
         // the work declares.
         return context.run();
      } finally {
         cleanUp();
      }
   }

   private static void cleanUp() {
      try {
         ConversationFactory.clearThreadLocal();
      } finally {
         // The nested finally runs the thread cleaners even if clearing the conversation throws,
         // so the call context is cleared in both cases.
         new ThreadCleanerManager().runAllCleaners();
      }
   }
}
