/*
 * Fixes status 400 and the ENTITY_DOES_NOT_EXIST message, with the reference as its one argument;
 * ResourceNotFoundException differs only in its status of 404.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A reference given in a request names no existing entity (HTTP 400).
 */
public class ReferenceNotFoundException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public ReferenceNotFoundException(EntityRef entityRef) {
      super(400, null, MessageId.ENTITY_DOES_NOT_EXIST, entityRef);
   }
}
