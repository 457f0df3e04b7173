/*
 * STAND-IN for the host program's extensibility framework, which registers the external services
 * of the server. The host program is not part of this project: this keeps the registered service
 * namespaces in memory so that the project's code that asks for them runs.
 */
package com.vmware.stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.vmware.vcloud.api.framework.manage.ExtensibilityManager;

public class HostExtensibilityManager implements ExtensibilityManager {

   private final Set<String> namespaces = new LinkedHashSet<String>();

   @Override
   public synchronized Collection<String> getAllExternalServiceNamespaces() {
      // Always empty here, nothing adds namespaces; the host lists registered ones.
      return new ArrayList<String>(namespaces);
   }
}
