/*
 * Decides ownership by checking for a thread conversation before getConversation, which creates
 * one when missing; clearThreadLocal in finally then runs only for a conversation this call
 * created, even if the work throws.
 */
package com.vmware.vcloud.common.persist;

import com.vmware.vcloud.common.RunnableContext;

/**
 * Runs work inside the thread's conversation. A conversation created for the work is closed
 * afterwards; one the thread already had is left open.
 */
public class ConversationContextExecutor {

   public static <T> T execute(RunnableContext<T> context) {
      boolean created = ConversationFactory.getCurrentConversation() == null;
      ConversationFactory.getConversation();
      try {
         return context.run();
      } finally {
         if (created) {
            ConversationFactory.clearThreadLocal();
         }
      }
   }
}
