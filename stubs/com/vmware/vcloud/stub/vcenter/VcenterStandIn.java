/*
 * STUB - stand-in for a vCenter server. A real vCenter can't be had here; VimProxyService opens
 * its listeners on this instead. It accepts a listener for any absolute URL with a host, refuses
 * anything else, and sends no events.
 */
package com.vmware.vcloud.stub.vcenter;

import java.net.URI;

public class VcenterStandIn {

   private VcenterStandIn() {
   }

   /** Opens a listener on the vCenter at this URL. */
   public static Listener connect(String url) {
      URI uri = URI.create(url);
      if (!uri.isAbsolute() || uri.getHost() == null) {
         throw new IllegalArgumentException("Not a vCenter address: " + url);
      }
      return new Listener(url);
   }

   /** A listener on one vCenter; close() ends it. */
   public static class Listener {

      private final String url;
      private boolean open = true;

      private Listener(String url) {
         this.url = url;
      }

      public synchronized void close() {
         open = false;
      }

      @Override
      public synchronized String toString() {
         return "Listener[" + url + (open ? "" : ", closed") + "]";
      }
   }
}
