/*
 * Lets cells of a cluster exchange serializable requests and responses over one shared JMS topic,
 * where every subscribed cell receives every published message. init must run before any other
 * call, since it creates the listener and wait-handle maps and the connection, session, subscriber
 * and publisher; destroy closes them. Incoming messages flow from the JMS listener through
 * innerRun and onMessageReceive, which passes requests addressed to this cell instance (or to all
 * cells) to every registered FailoverMessageListener. Responses addressed to this instance are
 * matched by request message id to a WaitHandle, releasing a caller blocked in
 * sendAndWaitForReply; the target cell answers through reply, which addresses the response back to
 * the request's source instance.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.failover.FailoverMessageListener;
import com.vmware.ssdc.backendbase.failover.FailoverMessageService;
import com.vmware.ssdc.backendbase.failover.FailoverMessageServiceException;
import com.vmware.ssdc.backendbase.failover.IMessage;
import com.vmware.ssdc.library.db.DbConfig;
import com.vmware.vcloud.common.RunnableContextException;
import com.vmware.vcloud.common.cell.CellManager;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.threadpool.ThreadContextExecutor;
import com.vmware.vcloud.jms.JmsService;
import com.vmware.vcloud.jms.JmsUtils;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.springframework.beans.factory.annotation.Required;

/**
 * This is an implementation for {@link FailoverMessageService}. All nodes (running in the same
 * cluster) interested in failover messages subscribe to the same non-durable topic on the JMS
 * broker.
 */
public class FailoverMessageServiceImpl implements FailoverMessageService {

   private static final Logger log = LoggerHelper.getLogger(FailoverMessageServiceImpl.class
         .getName());

   /**
    * ALL_CELLS is used as a target cell instance id, when the message is targeted for all cell instances.
    */
   private static int ALL_CELLS = 0;

   /**
    * Static, so all instances in the JVM share one counter starting at 1; getNextMessageId adds
    * the cell id and cell instance id, which keeps ids from different cells apart even when their
    * counters match.
    */
   private static AtomicLong messageIdGenerator = new AtomicLong(1);

   private TopicConnection topicConnection = null;
   private TopicSession topicSession = null;
   private String topicName = null;
   private TopicSubscriber topicReceiver = null;
   private TopicPublisher topicSender = null;
   /**
    * Keyed by listener identifier, so registering a second listener with an existing identifier
    * replaces the first; concurrent because the JMS delivery thread iterates it while callers
    * register and unregister.
    */
   private Map<String, FailoverMessageListener> listeners = null;
   /**
    * Pending sendAndWaitForReply calls keyed by request message id; read by the delivery thread in
    * handleResponse while callers add and remove entries.
    */
   private Map<String, WaitHandle> waitHandles = null;
   private JmsService jmsService = null;
   private CellManager cellManager;
   /**
    * Read once in init and used both as the publisher's default time to live and as the explicit
    * value in every publish call.
    */
   private long expirationTtl;

   @Required
   public void setJmsService(JmsService jmsService) {
      this.jmsService = jmsService;
      log.trace("JmsService set for failover message service");
   }

   @Required
   public void setTopicName(String topicName) {
      this.topicName = topicName;
      log.trace("Topic name set to {0} for failover message service", topicName);
   }

   @Required
   public void setCellManager(CellManager cellManager) {
      this.cellManager = cellManager;
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#init()
    */
   @Override
   public void init() {

      try {
         // Both maps exist before the connection starts, so no delivered message can reach
         // handleRequest or handleResponse while they are still null.
         listeners = new ConcurrentHashMap<String, FailoverMessageListener>();
         waitHandles = new ConcurrentHashMap<String, WaitHandle>();
         topicConnection = jmsService.createTopicConnection();
         // Non-transacted with AUTO_ACKNOWLEDGE: each message is acknowledged once the listener's
         // onMessage returns, whether processing succeeded or was only logged.
         topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);

         Topic topic = topicSession.createTopic(topicName);
         log.info("created topic with name {0} for failover messages.", topicName);

         // Runs on the JMS provider's delivery thread; it wraps innerRun in a
         // RunnableContextException and hands it to ThreadContextExecutor.execute, passing through
         // the JMSException type that innerRun may throw.
         MessageListener listener = new MessageListener() {

            @Override
            public void onMessage(final Message message) {

               try {
                  RunnableContextException<Void, JMSException> threadContext = new RunnableContextException<Void, JMSException>() {

                     @Override
                     public Void run() throws JMSException {
                        innerRun(message);
                        return null;
                     }

                  };

                  ThreadContextExecutor.execute(threadContext);
               } catch (Throwable t) {
                  // Catching Throwable keeps any failure, including the
                  // FailoverMessageServiceException from extract for unknown message types, from
                  // propagating back into the JMS provider; the message is logged and dropped.
                  log.error(t, "Exception when receiving message {0}", message);
               }

            }

         };

         // createSubscriber makes a non-durable subscription, so messages published while this
         // cell is not connected are never delivered to it.
         topicReceiver = topicSession.createSubscriber(topic);
         topicReceiver.setMessageListener(listener);
         topicSender = topicSession.createPublisher(topic);

         expirationTtl = DbConfig.Failover.getMessageTimeToLiveMs();
         topicSender.setTimeToLive(expirationTtl);
         log.info("Failover messages ttl is set to {0}ms", expirationTtl);

         // Started last because a JMS connection delivers no messages until start; by then the
         // listener, publisher and time to live are all in place.
         topicConnection.start();
         log.info("Failover Message Service initiated");
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      }
   }

   /**
    * Processes a received JMS message with this class's class loader as the thread's context
    * class loader, restoring the previous one afterwards.
    * 
    * @param message
    * @throws JMSException
    */
   private void innerRun(Message message) throws JMSException {
      // The caller's context class loader is saved so the finally block can restore it even if
      // onMessageReceive throws, leaving the provider's thread as it was.
      ClassLoader ccl = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(
               FailoverMessageServiceImpl.class.getClassLoader());
         // Switching the context loader first means everything in onMessageReceive, including the
         // getObject call in extract, runs with this class's loader as context loader.
         log.debug("Received JMS message {0}", message.getJMSMessageID());
         onMessageReceive(message);
      } finally {
         Thread.currentThread().setContextClassLoader(ccl);
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#destroy()
    */
   @Override
   public void destroy() {
      // The connection is stopped first so no further messages are delivered while the publisher,
      // subscriber, session and then the connection itself are closed.
      JmsUtils.stopConnection(topicConnection);
      JmsUtils.closeProducer(topicSender);
      JmsUtils.closeConsumer(topicReceiver);
      JmsUtils.closeSession(topicSession);
      JmsUtils.closeConnection(topicConnection);

      log.info("Failover Message Service destroyed");
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#sendAll(
    *       java.io.Serializable)
    */
   @Override
   public void sendAll(Serializable payload) {
      // Fire and forget: a single request with target 0 that every cell's listeners receive; no
      // wait handle is created, so any replies find none and are discarded in handleResponse.
      send(payload, ALL_CELLS);
   }

   private void validateTargetCellInstanceId(int targetCellInstanceId) {
      if (targetCellInstanceId < 0) {
         throw new IllegalArgumentException(String.format("Invalid value for argument \"%s\"",
               "targetCellInstanceId"));
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#send(java.io.Serializable,
    *       int)
    */
   @Override
   public void send(Serializable payload, int targetCellInstanceId) {
      // Negative targets are rejected before a message id is consumed; JMS failures while
      // publishing are rethrown as the unchecked FailoverMessageServiceException.
      validateTargetCellInstanceId(targetCellInstanceId);
      try {
         RequestMessage request = createRequest(payload, targetCellInstanceId);
         log.trace("Publishing request {0}.", request);
         publish(request);
         log.debug("Published request {0} (JMS message ID {1}).", request);
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      }
   }
   
   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#registerListener(
    *       com.vmware.ssdc.backendbase.failover.FailoverMessageListener)
    */
   @Override
   public void registerListener(FailoverMessageListener listener) {
      log.info("Subscribing listener {0}", listener.getIdentifier());
      // Needs init to have created the map first.
      listeners.put(listener.getIdentifier(), listener);
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#unregisterListener(
    *       com.vmware.ssdc.backendbase.failover.FailoverMessageListener)
    */
   @Override
   public void unregisterListener(FailoverMessageListener listener) {
      log.info("Unsubscribing listener {0}", listener.getIdentifier());
      // Removal goes by identifier, so any listener carrying that identifier is removed, not only
      // this instance; an identifier with no entry raises FailoverMessageServiceException.
      FailoverMessageListener removed = listeners.remove(listener.getIdentifier());
      if (removed == null) {
         throw new FailoverMessageServiceException(
               "Error trying to unsubscribe failover message listener which is not subscribed.");
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#sendAndWaitForReply(
    *       java.io.Serializable, int, long)
    */
   @Override
   public Serializable sendAndWaitForReply(Serializable payload, int targetCellInstanceId,
         long timeoutMilliseconds) throws TimeoutException {
      // Example: target 3 with timeout 5000: the request is stored under its message id,
      // published, and cell 3's listener calls reply; its response carries this cell's instance id
      // and the request id, so handleResponse here releases the handle and the payload is
      // returned.
      validateTargetCellInstanceId(targetCellInstanceId);
      if (targetCellInstanceId == ALL_CELLS) {
         throw new IllegalArgumentException(
               "targetCellInstanceId needs to point to a specific cell");
      }
      RequestMessage request = createRequest(payload, targetCellInstanceId);
      WaitHandle handle = createWaitHandle(request);
      try {
         // Sending a message can occur in parallel with receiving a message. Thus first create
         // the waithandle and put it into waithandles map and then send the message
         log.trace("Publishing request {0}.", request);
         publish(request);
         log.debug("Request {0} published. Waiting for response until timeout={1}ms", request,
               timeoutMilliseconds);
         // Returns false when the timeout elapses before release counts the latch down; an
         // interrupt while waiting surfaces as FailoverMessageServiceException.
         boolean finished = handle.await(timeoutMilliseconds);
         if (!finished) {
            log.warn("Timed out after {0}ms waiting in response for request {1}",
                  timeoutMilliseconds, request);
            throw new TimeoutException("Timed out while waiting for a reply.");
         } else {
            // release stores the response before counting down, so once await returns true the
            // stored response is visible here; its payload is null when the other side used
            // reply(IMessage).
            assert handle.getResponse() != null;
            return handle.getResponse().getPayload();
         }
      } catch (InterruptedException ie) {
         throw new FailoverMessageServiceException(ie);
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      } finally {
         // Removing the handle on every path means a response arriving after a timeout or failure
         // finds no handle and is logged and dropped.
         deleteWaitHandle(handle);
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#reply(java.io.Serializable,
    *       com.vmware.ssdc.backendbase.failover.IMessage)
    */
   @Override
   public void reply(Serializable result, IMessage originalMessage) {
      try {
         // The response targets the original request's source instance and carries its message id,
         // which is what handleResponse on the requesting cell matches.
         ResponseMessage response = createResponse(result, originalMessage);
         log.trace("Publishing response {0} for request {1}", response, originalMessage);
         publish(response);
         log.debug("Response {0} published for request {1}", response, originalMessage);
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      }
   }

   /* (non-Javadoc)
    * @see com.vmware.ssdc.backendbase.failover.FailoverMessageService#reply(
    *       com.vmware.ssdc.backendbase.failover.IMessage)
    */
   @Override
   public void reply(IMessage originalMessage) {
      // Sends a response with a null payload, enough to release a waiting caller without returning
      // a value.
      reply(null, originalMessage);
   }

   /**
    * Helper method to return the cell instance ID.
    * 
    * @return the current cell instance ID
    */
   private int getCellInstanceId() {
      return cellManager.getCurrentCellInstanceId();
   }

   /**
    * Helper method to return the cell id.
    * 
    * @return the current cell id
    */
   private BaseObjectId getCellId() {
      return cellManager.getCurrentCellId();
   }

   /**
    * Callback function invoked by the JMS topic listener when a message is received for this topic.
    * This code runs for all cells.
    * 
    * @param message
    */
   private void onMessageReceive(Message message) {
      // extract throws for anything that is not an ObjectMessage holding an AbstractMessage; that
      // exception reaches the catch in the listener installed by init.
      AbstractMessage requestOrResponse = extract(message);
      log.debug("Received message {0} on cell instance {1}", requestOrResponse,
            getCellInstanceId());
      // Every cell receives every message; addressing is checked inside the handlers, and types
      // other than Request and Response are ignored.
      switch (requestOrResponse.getMessageType()) {
         case Request:
            handleRequest((RequestMessage) requestOrResponse);
            break;
         case Response:
            handleResponse((ResponseMessage) requestOrResponse);
            break;
         default:
            break;
      }
   }

   /**
    * Handle a response message.
    * 
    * @param response
    */
   private void handleResponse(ResponseMessage response) {
      // Only the requesting instance acts on a response; all other cells drop it at trace level.
      if (response.getTargetInstanceId() == getCellInstanceId()) {
         WaitHandle waitHandle = waitHandles.get(response.getRequestMessageId());
         if (waitHandle != null) {
            waitHandle.release(response);
            log.debug("WaitHandle released for response {0}", response);
         } else {
            // This is possible if wait handle was timed out. We need to discard such messages.
            log.warn("No WaitHandle found for response {0}. Discarding the response.", response);
         }
      } else {
         log.trace(
               "Discarding response {0} on cell instance id {1}. Response targeted for cell instance id {2}.",
               response, getCellInstanceId(), response.getTargetInstanceId());
      }
   }

   /**
    * Handle a request message.
    * 
    * @param request
    */
   private void handleRequest(RequestMessage request) {
      // Listeners run one after another on the delivery thread, each getting the same request; if
      // several call reply, the waiting WaitHandle keeps the first response and ignores the rest.
      if (request.getTargetInstanceId() == ALL_CELLS
            || request.getTargetInstanceId() == getCellInstanceId()) {
         for (FailoverMessageListener listener : listeners.values()) {
            try {
               listener.onMessage(request);
            } catch (Exception e) {
               log.error(e, "Failure when processing request {0} by listener {1}", request,
                     listener.getIdentifier());
            }
         }
      } else {
         log.trace("Discarding request {0} on cell {1}. Request targeted for cell instance id {2}.",
               request, getCellInstanceId(), request.getTargetInstanceId());
      }
   }

   /**
    * Extracts the AbstractMessage from a JMS ObjectMessage.
    * 
    * @param message
    * @return the extracted request or response
    */
   private AbstractMessage extract(Message message) {
      if (!(message instanceof ObjectMessage)) {
         throw new FailoverMessageServiceException(
               String.format("Message of type other than ObjectMessage received. Received Message: %1$s",
                     message));
      }
      ObjectMessage objMsg = (ObjectMessage) message;

      try {
         Object msg = objMsg.getObject();
         // The payload must be an AbstractMessage, the common type of RequestMessage and
         // ResponseMessage; anything else is logged and rejected.
         if (!(msg instanceof AbstractMessage)) {
            log.error(
                  "Message of type other than ServiceActionMessage received. Received Message: {0}",
                  msg);
            throw new FailoverMessageServiceException(
                  "Unknown message type received by Failover Service");
         }
         return (AbstractMessage) msg;
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      }
   }

   /**
    * Synchronized because a JMS session and its publisher must not be used by several threads at
    * once, while send, sendAndWaitForReply and reply may be called concurrently.
    */
   private synchronized void publish(AbstractMessage message) throws JMSException {
      Message jmsMessage = createJmsMessage(message);
      // Non-persistent delivery with priority 4 and the configured time to live: messages are
      // dropped once expirationTtl milliseconds pass and are not stored persistently by the
      // broker.
      topicSender.publish(jmsMessage, DeliveryMode.NON_PERSISTENT, 4, expirationTtl);
      log.debug("Published JMS message {0}", jmsMessage.getJMSMessageID());
   }

   /**
    * Creates the JMS Message object from a request or response.
    * 
    * @param requestOrResponse
    * @return the JMS object message
    */
   private Message createJmsMessage(AbstractMessage requestOrResponse) {

      try {
         // The ObjectMessage is created from the shared session, which is one reason publish
         // serializes its callers.
         ObjectMessage objMsg = topicSession.createObjectMessage();
         objMsg.setObject(requestOrResponse);
         return objMsg;
      } catch (JMSException e) {
         throw new FailoverMessageServiceException(e);
      }
   }

   /**
    * Create a request message.
    * 
    * @param payload
    * @param targetCellInstanceId
    * @return the request message
    */
   private RequestMessage createRequest(Serializable payload, int targetCellInstanceId) {
      RequestMessage request = new RequestMessage();

      // Each request gets a fresh id from getNextMessageId; this id is the wait-handle key and is
      // echoed back as the response's requestMessageId.
      request.setMessageId(getNextMessageId());
      request.setPayload(payload);
      request.setTargetInstanceId(targetCellInstanceId);
      request.setSourceInstanceId(getCellInstanceId());
      request.setSourceId(getCellId());
      // Stored as the text of Date.toString rather than a number; createResponse copies it
      // unchanged into requestMessageTimestamp.
      request.setTimestamp(new Date().toString());
      return request;
   }

   /**
    * Create a response message.
    * 
    * @param result
    * @param request
    * @return the response message
    */
   private ResponseMessage createResponse(Serializable result, IMessage request) {
      ResponseMessage response = new ResponseMessage();

      response.setMessageId(getNextMessageId());
      response.setPayload(result);
      response.setSourceInstanceId(getCellInstanceId());
      response.setSourceId(getCellId());
      response.setTimestamp(new Date().toString());
      // Addressing the response to the request's source instance is what lets handleResponse on
      // the requester accept it and all other cells drop it.
      response.setTargetInstanceId(request.getSourceInstanceId());
      response.setRequestMessageId(request.getMessageId());
      response.setRequestMessageTimestamp(request.getTimestamp());
      return response;
   }

   /**
    * Generates a unique message id.
    * 
    * @return the message id
    */
   private String getNextMessageId() {
      // Example: for a cell id whose toString is X, instance id 2 and counter value 7 this yields
      // failoverMessage-cid:X-ciid:2-mid:7; getAndIncrement gives each concurrent caller a
      // distinct counter value.
      Long messageId = messageIdGenerator.getAndIncrement();
      return String.format("%s-cid:%s-ciid:%d-mid:%d", "failoverMessage", cellManager
            .getCurrentCellId().toString(), cellManager.getCurrentCellInstanceId(), messageId);
   }

   private void deleteWaitHandle(WaitHandle handle) {
      // Removes by the handle's own message id, the same key used in createWaitHandle.
      waitHandles.remove(handle.getMessageId());
   }

   private WaitHandle createWaitHandle(RequestMessage request) {
      WaitHandle handle = new WaitHandle(request.getMessageId());
      // Must be called before publish so a fast response cannot arrive before its handle is in the
      // map.
      waitHandles.put(request.getMessageId(), handle);
      return handle;
   }

   /**
    * One-shot rendezvous between a caller blocked in sendAndWaitForReply and the delivery thread
    * running handleResponse, built on a CountDownLatch with count 1.
    */
   private static class WaitHandle {
      private String messageId;
      private ResponseMessage response;
      private CountDownLatch latch = new CountDownLatch(1);

      public WaitHandle(String messageId) {
         this.messageId = messageId;
      }

      public String getMessageId() {
         return messageId;
      }

      public ResponseMessage getResponse() {
         return response;
      }

      public boolean await(long timeoutMilliseconds) throws InterruptedException {
         return latch.await(timeoutMilliseconds, TimeUnit.MILLISECONDS);
      }

      public void release(ResponseMessage response) {
         assert latch.getCount() <= 1 : "Same message was sent twice";
         // The first response for a request is stored and the latch opened; any later response for
         // the same request id finds the count at 0 and is only logged.
         if (latch.getCount() == 1) {
            // Stored before countDown, so the waiting thread, whose await returns after the
            // countdown, sees this response in getResponse.
            this.response = response;
            latch.countDown();
            assert latch.getCount() == 0 : "Latch was not properly released";
         } else {
            log.warn("Message {0} already received before. Ignoring", response);
         }
      }
   }
}
