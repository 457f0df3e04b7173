/*
 * Adds the id and timestamp of the request being answered to the shared message fields, so a
 * receiver can match each reply to the request it sent.
 */
package com.vmware.ssdc.backendbase.failover.impl;

/**
 * The reply to a request; carries the id and timestamp of the request it answers.
 */
public class ResponseMessage extends AbstractMessage {

   private static final long serialVersionUID = 1L;

   private String requestMessageId;
   private String requestMessageTimestamp;

   @Override
   public MessageType getMessageType() {
      return MessageType.Response;
   }

   public String getRequestMessageId() {
      return requestMessageId;
   }

   public void setRequestMessageId(String requestMessageId) {
      this.requestMessageId = requestMessageId;
   }

   public void setRequestMessageTimestamp(String requestMessageTimestamp) {
      this.requestMessageTimestamp = requestMessageTimestamp;
   }

   @Override
   public String toString() {
      // Appends only the request id to the base form; the request timestamp is not printed.
      return super.toString() + "[request=" + requestMessageId + "]";
   }
}
