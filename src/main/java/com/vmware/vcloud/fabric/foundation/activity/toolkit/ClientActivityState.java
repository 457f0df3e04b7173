/*
 * A subtype of the toolkit's client state in this package. It only passes the handle and client
 * URI on to its parent's constructor.
 */
package com.vmware.vcloud.fabric.foundation.activity.toolkit;

import java.net.URI;

/**
 * The client state of an activity started by the cloud's services.
 */
public class ClientActivityState extends com.vmware.vcloud.activity.toolkit.ClientActivityState {

   private static final long serialVersionUID = 1L;

   public ClientActivityState(URI handle, URI clientURI) {
      super(handle, clientURI);
   }
}
