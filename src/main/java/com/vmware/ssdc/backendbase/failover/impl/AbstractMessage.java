/*
 * Base bean for the failover messages. A subclass only reports whether it is a request or a
 * response. This class carries the message id, the timestamp, the sending and target instance
 * numbers and the payload, which a sender sets through the setters before the message goes out.
 * Everything has to be serializable, because the whole object travels inside a JMS object message.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import com.vmware.ssdc.backendbase.failover.IMessage;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;

/**
 * What travels in the JMS object messages of the failover topic: a request or a response, with
 * the sending and the target cell instance (0 = all cells) and a payload.
 */
public abstract class AbstractMessage implements IMessage, Serializable {

   private static final long serialVersionUID = 1L;

   public enum MessageType {
      Request,
      Response
   }

   private String messageId;
   /**
    * Any object reachable from the payload must be serializable as well, or sending the message
    * fails when it is serialized.
    */
   private Serializable payload;
   private int targetInstanceId;
   private int sourceInstanceId;
   /**
    * Has a setter but no getter here, and toString does not print it.
    */
   private BaseObjectId sourceId;
   private String timestamp;

   public abstract MessageType getMessageType();

   @Override
   public String getMessageId() {
      return messageId;
   }

   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   @Override
   public Serializable getPayload() {
      return payload;
   }

   public void setPayload(Serializable payload) {
      this.payload = payload;
   }

   public int getTargetInstanceId() {
      return targetInstanceId;
   }

   public void setTargetInstanceId(int targetInstanceId) {
      this.targetInstanceId = targetInstanceId;
   }

   @Override
   public int getSourceInstanceId() {
      return sourceInstanceId;
   }

   public void setSourceInstanceId(int sourceInstanceId) {
      this.sourceInstanceId = sourceInstanceId;
   }

   public void setSourceId(BaseObjectId sourceId) {
      this.sourceId = sourceId;
   }

   @Override
   public String getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }

   @Override
   public String toString() {
      // Takes its label from getMessageType(), so subclasses get a typed log line without
      // overriding this; sourceId is not printed.
      return getMessageType() + "[id=" + messageId + ", source=" + sourceInstanceId + ", target="
            + targetInstanceId + ", timestamp=" + timestamp + ", payload=" + payload + "]";
   }
}
