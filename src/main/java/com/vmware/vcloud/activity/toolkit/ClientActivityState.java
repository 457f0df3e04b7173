package com.vmware.vcloud.activity.toolkit;

import com.vmware.vcloud.activity.executors.ActivityExecutionState;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * What a client gives to start an activity: the activity's handle, the client's own URI for it
 * and the initial parameters. The parameter values must be Serializable.
 */
public class ClientActivityState implements Serializable {

   private static final long serialVersionUID = 1L;

   private final URI handle;
   private final URI clientURI;
   private final HashMap<Enum<?>, Object> initialParameters = new HashMap<Enum<?>, Object>();

   public ClientActivityState(URI handle, URI clientURI) {
      this.handle = handle;
      this.clientURI = clientURI;
   }

   public void addInitialParameter(Enum<?> key, Object value) {
      initialParameters.put(key, value);
   }

   /** A new execution state holding the handle and the initial parameters. */
   public <T> ActivityExecutionState<T> toActivityExecutionState() {
      return new ActivityExecutionState<T>(handle, initialParameters);
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + " [handle=" + handle + ", client=" + clientURI + ", parameters="
            + initialParameters + "]";
   }
}
