package com.vmware.vcloud.api.presentation.entity.common;

/**
 * A reference to an object that lives in an external service, with the address where it is found.
 */
public class ExternalObjectEntityRef extends EntityRef {

   private static final long serialVersionUID = 1L;

   private String href;

   public ExternalObjectEntityRef() {
   }

   public String getHref() {
      return href;
   }

   public void setHref(String href) {
      this.href = href;
   }
}
