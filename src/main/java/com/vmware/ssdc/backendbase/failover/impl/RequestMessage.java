/*
 * Fixes the message type to Request; every field comes from AbstractMessage.
 */
package com.vmware.ssdc.backendbase.failover.impl;

/**
 * A request to one cell or to all cells.
 */
public class RequestMessage extends AbstractMessage {

   private static final long serialVersionUID = 1L;

   @Override
   public MessageType getMessageType() {
      return MessageType.Request;
   }
}
