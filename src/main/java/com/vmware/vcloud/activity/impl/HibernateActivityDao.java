/*
 * Stores, removes and reclaims StoredActivity rows through the application's conversation layer.
 * Each method wraps its work in executeIsolated, begins its own transaction and commits it. In a
 * finally block it rolls back the transaction if it is still active, so an exception from the
 * database leaves the call without committing. insert is the write side; delete drops one handle
 * when ThreadPoolActivityExecutor takes it over; takeAll returns and removes every row for a
 * framework token.
 */
package com.vmware.vcloud.activity.impl;

import com.vmware.vcloud.activity.Activity;
import com.vmware.vcloud.activity.ActivityDao;
import com.vmware.vcloud.activity.StoredActivity;
import com.vmware.vcloud.activity.executors.ActivityExecutionState;
import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

import java.net.URI;
import java.util.List;

import org.hibernate.criterion.Restrictions;

/**
 * {@link ActivityDao} over the stored_activity table. Each call runs in an isolated conversation
 * and commits on its own, whatever the caller has open.
 */
public class HibernateActivityDao implements ActivityDao {

   @Override
   public <T> void insert(final Activity<T> activity, final ActivityExecutionState<T> activityExecutionState,
         final String frameworkToken) {
      ConversationFactory.executeIsolated(new RunnableContext<Void>() {
         @Override
         public Void run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               // This stores the parameters as they are at this moment; later setParameter calls
               // on the state are not recorded.
               conversation.save(new StoredActivity(activity.getClass().getName(), activityExecutionState.getHandle(),
                     frameworkToken, activityExecutionState.getParameters()));
               conversation.commitTransaction();
            } finally {
               conversation.rollBackTransactionIfActive();
            }
            return null;
         }
      });
   }

   @Override
   public void delete(final URI handle) {
      ConversationFactory.executeIsolated(new RunnableContext<Void>() {
         @Override
         public Void run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               // Bulk delete by the handle's string form, matching how StoredActivity keeps it. An
               // unknown handle deletes nothing and is not an error.
               conversation.createQuery("delete from StoredActivity where handle = :handle")
                     .setString("handle", handle.toString()).executeUpdate();
               conversation.commitTransaction();
            } finally {
               conversation.rollBackTransactionIfActive();
            }
            return null;
         }
      });
   }

   @Override
   public List<StoredActivity> takeAll(final String frameworkToken) {
      return ConversationFactory.executeIsolated(new RunnableContext<List<StoredActivity>>() {
         @Override
         public List<StoredActivity> run() {
            Conversation conversation = ConversationFactory.getConversation();
            conversation.beginTransaction();
            try {
               @SuppressWarnings("unchecked")
               List<StoredActivity> stored = conversation.createCriteria(StoredActivity.class)
                     .add(Restrictions.eq("frameworkToken", frameworkToken)).list();
               // The rows are deleted in the same transaction they are read in, and the list is
               // returned only after commit. If commit throws, the caller gets the exception and
               // not the list.
               for (StoredActivity activity : stored) {
                  conversation.delete(activity);
               }
               conversation.commitTransaction();
               return stored;
            } finally {
               conversation.rollBackTransactionIfActive();
            }
         }
      });
   }
}
