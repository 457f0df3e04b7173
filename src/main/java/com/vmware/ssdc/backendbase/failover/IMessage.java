/*
 * A delivered message with its payload, the sender's instance id, an id, and a timestamp given as
 * text.
 */
package com.vmware.ssdc.backendbase.failover;

import java.io.Serializable;

/**
 * A message received on the failover topic, as handed to the listeners.
 */
public interface IMessage {

   Serializable getPayload();

   /** Instance id of the cell that sent the message. */
   int getSourceInstanceId();

   String getMessageId();

   String getTimestamp();
}
