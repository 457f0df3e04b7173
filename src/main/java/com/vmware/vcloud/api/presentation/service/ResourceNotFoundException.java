/*
 * Status 404 makes getMinorErrorCode return RESOURCE_NOT_FOUND; the reference fills {0} of
 * ENTITY_DOES_NOT_EXIST through its toString.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * The entity a request names does not exist (HTTP 404).
 */
public class ResourceNotFoundException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public ResourceNotFoundException(EntityRef entityRef) {
      super(404, null, MessageId.ENTITY_DOES_NOT_EXIST, entityRef);
   }
}
