/*
 * Holds the registered Lookup Service both as an entity reference and as a URL string; the two are
 * set separately, and nothing here keeps them consistent.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

import java.io.Serializable;

/**
 * Where the vSphere Lookup Service this server is registered with is found.
 */
public class VsphereServiceSettings implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Null until set; a reader that has only the URL cannot rely on this being filled.
    */
   private EntityRef lookupServiceRef;
   private String lookupServiceUrl;

   public EntityRef getLookupServiceRef() {
      return lookupServiceRef;
   }

   public void setLookupServiceRef(EntityRef lookupServiceRef) {
      this.lookupServiceRef = lookupServiceRef;
   }

   public String getLookupServiceUrl() {
      return lookupServiceUrl;
   }

   public void setLookupServiceUrl(String lookupServiceUrl) {
      this.lookupServiceUrl = lookupServiceUrl;
   }
}
