/*
 * Fetches or creates the thread's conversation and returns a Transaction whose level is already
 * begun.
 */
package com.vmware.vcloud.common.persist;

/**
 * Begins transaction levels on the thread's conversation (nesting as
 * {@link Conversation#beginTransaction()} does).
 */
public class TransactionManager {

   public static Transaction beginTransaction() {
      return new Transaction(ConversationFactory.getConversation());
   }
}
