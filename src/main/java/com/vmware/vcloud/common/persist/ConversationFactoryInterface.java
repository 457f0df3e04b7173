/*
 * Lets beans reach the thread-bound conversations through an injected object; its methods carry
 * the names of ConversationFactory's static ones.
 */
package com.vmware.vcloud.common.persist;

import com.vmware.vcloud.common.RunnableContext;

/**
 * The thread-bound conversations of {@link ConversationFactory}, for beans that take them
 * injected.
 */
public interface ConversationFactoryInterface {

   Conversation getConversation();

   /**
    * Runs the context with a new conversation bound to the thread, then closes it and binds the
    * previous one again.
    */
   <T> T executeIsolated(RunnableContext<T> context);

   void clearThreadLocal();
}
