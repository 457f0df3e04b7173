/*
 * The payload of a reply to a VimProxyServiceActionMessage.
 */
package com.vmware.ssdc.backendbase.failover.impl;

import java.io.Serializable;

/**
 * The reply to a vCenter listener start or stop request: whether the action succeeded.
 */
public class VimProxyServiceActionResponse implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * A Boolean rather than a boolean, so it stays null until setResult runs, and code that unboxes
    * it must handle null.
    */
   private Boolean result;

   public Boolean getResult() {
      return result;
   }

   public void setResult(Boolean result) {
      this.result = result;
   }

   @Override
   public String toString() {
      return "VimProxyServiceActionResponse[result=" + result + "]";
   }
}
