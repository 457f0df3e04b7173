/*
 * Pairs a service description with Start or Stop for sending to a cell. Both references are final,
 * but the FailoverServiceData they point to can still be changed through its setters and map.
 */
package com.vmware.ssdc.backendbase.failover;

import java.io.Serializable;

/**
 * A request to a cell to start or stop a failover service, sent over the failover topic.
 */
public class ServiceActionMessage implements Serializable {

   private static final long serialVersionUID = 1L;

   private final FailoverServiceData serviceData;
   private final ServiceAction serviceAction;

   public ServiceActionMessage(FailoverServiceData serviceData, ServiceAction serviceAction) {
      this.serviceData = serviceData;
      this.serviceAction = serviceAction;
   }

   public FailoverServiceData getServiceData() {
      return serviceData;
   }

   public ServiceAction getServiceAction() {
      return serviceAction;
   }

   @Override
   public String toString() {
      // Embeds the service data's own toString, which lists its type, job, schedule and data map.
      return getClass().getSimpleName() + "[action=" + serviceAction + ", service=" + serviceData + "]";
   }
}
