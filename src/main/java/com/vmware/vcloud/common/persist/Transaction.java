/*
 * Begins its level in the constructor, so each instance is exactly one level; commit and
 * rollBackIfActive forward to the conversation.
 */
package com.vmware.vcloud.common.persist;

/**
 * One transaction level on the thread's conversation, begun by
 * {@link TransactionManager#beginTransaction()}.
 */
public class Transaction {

   private final Conversation conversation;

   /**
    * Keeps repeated rollBackIfActive calls from popping levels that belong to outer transactions.
    */
   private boolean ended;

   Transaction(Conversation conversation) {
      this.conversation = conversation;
      conversation.beginTransaction();
   }

   public void commit() {
      conversation.commitTransaction();
   }

   /** Rolls the level back unless it committed; later calls do nothing. */
   public void rollBackIfActive() {
      if (!ended) {
         ended = true;
         conversation.rollBackTransactionIfActive();
      }
   }
}
