/*
 * Keeps one static SessionFactory shared by all threads and one Conversation per thread in a
 * ThreadLocal. getConversation creates the thread's conversation lazily and needs
 * setSessionFactory to have run first; clearThreadLocal unbinds and closes it; executeIsolated
 * swaps in an empty slot for one call and puts the previous conversation back.
 */
package com.vmware.vcloud.common.persist;

import org.hibernate.SessionFactory;

import com.vmware.vcloud.common.RunnableContext;

/**
 * Hands out the conversation bound to the current thread, creating it on first use. Declared as
 * a Spring bean so that the session factory is handed in at start-up; beans that take a
 * {@link ConversationFactoryInterface} get impl.ConversationFactoryImpl, which delegates here.
 */
public class ConversationFactory {

   /**
    * Volatile, so the value set by the bean's setter is visible to every thread calling
    * getConversation.
    */
   private static volatile SessionFactory sessionFactory;

   private static final ThreadLocal<Conversation> current = new ThreadLocal<Conversation>();

   /** Bean property: sets the session factory for every thread. */
   public void setSessionFactory(SessionFactory factory) {
      sessionFactory = factory;
   }

   public static Conversation getConversation() {
      Conversation conversation = current.get();
      if (conversation == null) {
         if (sessionFactory == null) {
            throw new IllegalStateException("No Hibernate SessionFactory has been set");
         }
         conversation = new Conversation(sessionFactory);
         current.set(conversation);
      }
      return conversation;
   }

   /** The thread's conversation, or null when it has none yet. */
   static Conversation getCurrentConversation() {
      return current.get();
   }

   public static boolean isTransactionActive() {
      Conversation conversation = current.get();
      return conversation != null && conversation.isTransactionActive();
   }

   /**
    * Unbinds the thread's conversation and closes it, rolling back anything not committed.
    */
   public static void clearThreadLocal() {
      Conversation conversation = current.get();
      // Removed before close, so even if close throws the thread no longer holds the conversation.
      current.remove();
      if (conversation != null) {
         conversation.close();
      }
   }

   public static <T> T executeIsolated(RunnableContext<T> context) {
      Conversation previous = current.get();
      // The context gets a fresh conversation on first use; clearThreadLocal closes that one, and
      // the previous conversation is bound again untouched.
      current.remove();
      try {
         return context.run();
      } finally {
         clearThreadLocal();
         if (previous != null) {
            current.set(previous);
         }
      }
   }
}
