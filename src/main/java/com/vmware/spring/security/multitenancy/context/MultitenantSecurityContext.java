/*
 * Extends Spring's SecurityContextImpl with a single tenant value of any type, held beside the
 * authentication.
 */
package com.vmware.spring.security.multitenancy.context;

import org.springframework.security.core.context.SecurityContextImpl;

/**
 * A Spring security context that also carries the tenant the request is addressed to.
 */
public class MultitenantSecurityContext extends SecurityContextImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Null until setTenant is called.
    */
   private Object tenant;

   public Object getTenant() {
      return tenant;
   }

   public void setTenant(Object tenant) {
      this.tenant = tenant;
   }
}
