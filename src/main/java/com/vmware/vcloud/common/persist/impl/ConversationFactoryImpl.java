/*
 * Instance wrapper whose three methods delegate directly to the static methods of the same name on
 * ConversationFactory. Beans that take a ConversationFactoryInterface therefore reach the same
 * conversations as code that calls the static methods.
 */
package com.vmware.vcloud.common.persist.impl;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.common.persist.ConversationFactoryInterface;

/**
 * {@link ConversationFactoryInterface} over the static {@link ConversationFactory}, for the beans
 * that take one injected.
 */
public class ConversationFactoryImpl implements ConversationFactoryInterface {

   @Override
   public Conversation getConversation() {
      return ConversationFactory.getConversation();
   }

   @Override
   public <T> T executeIsolated(RunnableContext<T> context) {
      return ConversationFactory.executeIsolated(context);
   }

   @Override
   public void clearThreadLocal() {
      ConversationFactory.clearThreadLocal();
   }
}
