/*
 * A single shared helper holds the handler list set by setHandlers, and both posting methods
 * funnel into dispatch. Dispatch runs every handler, logs each failure and throws one
 * EventDispatchException carrying the first. The two posts differ only in the conversation wrapped
 * around dispatch, and with no handlers neither one touches a conversation. The two-argument
 * postEvent picks between them and turns a dispatch failure into a log entry.
 */
package com.vmware.vcloud.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vcloud.common.RunnableContext;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

/**
 * Delivers events to the registered handlers, in registration order, on the posting thread.
 * Every handler gets the event even when an earlier one fails; a failure of any handler makes
 * the post fail with {@link EventDispatchException}.
 * <ul>
 * <li>{@link #postTransactionalEvent(Event)}: the handlers run in a transaction level of the
 * thread's conversation, so what they write joins the caller's open transaction and is
 * committed or rolled back with it.</li>
 * <li>{@link #postEvent(Event)}: the handlers run in a conversation of their own, so what they
 * write is committed whatever becomes of the caller's transaction (e.g. the record of a
 * failure).</li>
 * </ul>
 * The handlers are registered by the Spring context (factory-method getInstance, property
 * "handlers").
 */
public class EventHelper {

   private static final Logger log = LoggerHelper.getLogger(EventHelper.class);

   private static final EventHelper instance = new EventHelper();

   /**
    * Copy-on-write, so a dispatch in progress iterates a snapshot while setHandlers changes the
    * list.
    */
   private final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

   public static EventHelper getInstance() {
      return instance;
   }

   public void setHandlers(List<EventHandler> newHandlers) {
      // Replaces the whole list; registration order is the order of the given list.
      handlers.clear();
      handlers.addAll(newHandlers);
   }

   public void postEvent(final Event event) throws EventDispatchException {
      if (handlers.isEmpty()) {
         return;
      }
      EventDispatchException failure = ConversationFactory.executeIsolated(
            new RunnableContext<EventDispatchException>() {
               @Override
               public EventDispatchException run() {
                  // run declares no checked exception, so the failure is returned instead of
                  // thrown and is rethrown below once executeIsolated has returned.
                  try {
                     dispatch(event);
                     return null;
                  } catch (EventDispatchException e) {
                     return e;
                  }
               }
            });
      if (failure != null) {
         throw failure;
      }
   }

   public void postTransactionalEvent(Event event) throws EventDispatchException {
      if (handlers.isEmpty()) {
         return;
      }
      Conversation conversation = ConversationFactory.getConversation();
      conversation.beginTransaction();
      try {
         dispatch(event);
         conversation.commitTransaction();
      } finally {
         // The level is still open here only when dispatch threw, so its writes are rolled back;
         // after a commit this does nothing.
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Posts transactionally when the flag is set, else on its own; a failure is logged, not
    * thrown.
    */
   public void postEvent(Event event, boolean transactional) {
      try {
         if (transactional) {
            postTransactionalEvent(event);
         } else {
            postEvent(event);
         }
      } catch (EventDispatchException e) {
         // Only EventDispatchException is caught; other runtime exceptions, such as those from the
         // conversation, still reach the caller.
         log.error(e, "Could not dispatch event {0}", event);
      }
   }

   private void dispatch(Event event) throws EventDispatchException {
      Exception failure = null;
      for (EventHandler handler : handlers) {
         try {
            handler.handleEvent(event);
         } catch (Exception e) {
            log.error(e, "Event handler {0} failed on event {1}", handler, event);
            // Only the first failure becomes the cause; the rest appear only in the log.
            if (failure == null) {
               failure = e;
            }
         }
      }
      if (failure != null) {
         throw new EventDispatchException("Event " + event.getId() + " of type " + event.getType()
               + " could not be handled", failure);
      }
   }
}
