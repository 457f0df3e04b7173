/*
 * Mutable holder for an HTTP session id and a client IP address; both stay null until their
 * setters are called.
 */
package com.vmware.ssdc.backendbase.interfaces;

public class HttpInfo {
   private String sessionId;
   private String clientIpAddress;

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public void setClientIpAddress(String ipAddress) {
      clientIpAddress = ipAddress;
   }

   public String getClientIpAddress() {
      return clientIpAddress;
   }
}
