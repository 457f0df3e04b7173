package com.vmware.vcloud.api.framework.manage;

import java.util.Collection;

/**
 * Knows the external services registered with the server.
 */
public interface ExtensibilityManager {

   /**
    * The namespaces of all registered external services.
    */
   Collection<String> getAllExternalServiceNamespaces();
}
