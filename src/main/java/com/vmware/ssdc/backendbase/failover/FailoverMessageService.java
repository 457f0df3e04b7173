/*
 * Declares the messaging between cells: broadcast, targeted send, a blocking request with a
 * timeout, replies tied to a received IMessage, and listener registration. init and destroy
 * bracket the service's life.
 */
package com.vmware.ssdc.backendbase.failover;

import java.io.Serializable;
import java.util.concurrent.TimeoutException;

/**
 * Messaging between the cells over one JMS topic. Cells are addressed by instance id; 0 addresses
 * all cells.
 */
public interface FailoverMessageService {

   void init();

   void destroy();

   void sendAll(Serializable payload);

   void send(Serializable payload, int targetCellInstanceId);

   /** Sends to one cell and waits for its reply; returns the reply's payload. */
   Serializable sendAndWaitForReply(Serializable payload, int targetCellInstanceId,
         long timeoutMilliseconds) throws TimeoutException;

   /**
    * Answers originalMessage with a result; the overload below takes no result.
    */
   void reply(Serializable result, IMessage originalMessage);

   void reply(IMessage originalMessage);

   void registerListener(FailoverMessageListener listener);

   void unregisterListener(FailoverMessageListener listener);
}
