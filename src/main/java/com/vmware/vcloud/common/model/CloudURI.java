/*
 * Builds cloud URIs from UUIDs by going through BaseObjectId; a null UUID throws
 * NullPointerException, because BaseObjectId.from returns null for it.
 */
package com.vmware.vcloud.common.model;

import java.net.URI;
import java.util.UUID;

/**
 * URIs that name things of the cloud, in the same form as {@link BaseObjectId#toURI()}, so that
 * {@link BaseObjectId#from(URI)} reads the UUID back.
 */
public final class CloudURI {

   private CloudURI() {
   }

   public static URI from(UUID uuid) {
      return BaseObjectId.from(uuid).toURI();
   }
}
