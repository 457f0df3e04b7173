package com.vmware.vcloud.lookup.connection;

import com.vmware.vcloud.lookup.VcdLookupService;

/**
 * Opens connections to the lookup service at a URL.
 */
public interface LookupServiceConnectionManager {

   /**
    * A connection that may register and unregister; the credentials are checked at once.
    */
   VcdLookupService getLookupService(String url, String user, char[] password);

   /**
    * A connection that may only find services.
    */
   VcdLookupService getLookupService(String url);
}
