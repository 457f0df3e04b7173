/*
 * A callback accepted by FailoverMessageService.registerListener; onMessage receives each
 * delivered IMessage.
 */
package com.vmware.ssdc.backendbase.failover;

/**
 * Receives the requests addressed to this cell (or to all cells) on the failover topic.
 */
public interface FailoverMessageListener {

   /** Key under which the listener is registered; one listener per identifier. */
   String getIdentifier();

   void onMessage(IMessage message);
}
