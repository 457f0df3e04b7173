/*
 * Wraps one vCenter id in a new VimProxyServiceData and passes it, with the start or stop action,
 * to the ServiceActionMessage constructor.
 */
package com.vmware.ssdc.backendbase.failover;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Asks a cell to start or stop the listener of one vCenter server.
 */
public class VimProxyServiceActionMessage extends ServiceActionMessage {

   private static final long serialVersionUID = 1L;

   public VimProxyServiceActionMessage(BaseObjectId vcId, ServiceAction action) {
      super(new VimProxyServiceData(vcId), action);
   }
}
