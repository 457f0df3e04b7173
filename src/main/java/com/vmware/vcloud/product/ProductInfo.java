/*
 * A version injected by the bean definition wins; otherwise the first getFullVersion call reads
 * the manifest and caches what it finds.
 */
package com.vmware.vcloud.product;

/**
 * The version of the running product. Declared as a Spring bean; the version is set there, or
 * else read from the Implementation-Version of the jar this class was loaded from.
 */
public class ProductInfo {

   private String fullVersion;

   public String getFullVersion() {
      if (fullVersion == null) {
         String version = ProductInfo.class.getPackage().getImplementationVersion();
         // A missing entry is cached as "unknown", so later calls skip the lookup too.
         fullVersion = version == null ? "unknown" : version;
      }
      return fullVersion;
   }
}
