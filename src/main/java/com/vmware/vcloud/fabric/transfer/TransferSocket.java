/*
 * Base of a transfer: a handle plus a concurrent map of resource descriptors keyed by name.
 * Subclasses add resources through addResource and free what they hold in close, which
 * TransferSocketFactory.release calls.
 */
package com.vmware.vcloud.fabric.transfer;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One transfer between a client and the server, known by its handle. It carries named resources,
 * each reachable by the client at its own URL.
 */
public abstract class TransferSocket {

   /**
    * A resource of a socket: its name, the size announced for it, the most it may hold and the
    * URL the client uses for it.
    */
   public static class ResourceInfo {
      private final String name;
      private final long size;
      /**
       * Upper bound on the bytes received. It differs from size, which ImportSocket requires an
       * upload to match exactly.
       */
      private final long maxSize;
      private final URL url;

      public ResourceInfo(String name, long size, long maxSize, URL url) {
         this.name = name;
         this.size = size;
         this.maxSize = maxSize;
         this.url = url;
      }

      public String getName() {
         return name;
      }

      public long getSize() {
         return size;
      }

      public long getMaxSize() {
         return maxSize;
      }

      public URL getUrl() {
         return url;
      }
   }

   private final URI handle;
   /**
    * A ConcurrentHashMap, so servlet threads can look up resources without a lock. It rejects a
    * null name with NullPointerException, and a second resource with the same name replaces the
    * first.
    */
   private final Map<String, ResourceInfo> resources = new ConcurrentHashMap<String, ResourceInfo>();

   protected TransferSocket(URI handle) {
      this.handle = handle;
   }

   public URI getHandle() {
      return handle;
   }

   /**
    * The resource of that name, or null when the socket has none.
    */
   public ResourceInfo getResourceInfo(String resourceName) {
      return resources.get(resourceName);
   }

   protected void addResource(ResourceInfo resourceInfo) {
      resources.put(resourceInfo.getName(), resourceInfo);
   }

   /**
    * Frees what the socket holds; called when the socket is released.
    */
   protected abstract void close();
}
