package com.vmware.vcloud.api.presentation.entity.common;

import java.io.Serializable;

/**
 * A host and port.
 */
public class Url implements Serializable {

   private static final long serialVersionUID = 1L;

   private String host;
   private int port;

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }
}
