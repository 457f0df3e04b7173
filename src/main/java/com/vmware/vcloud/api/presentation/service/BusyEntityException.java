/*
 * Fixes status 400 with no cause, so getMinorErrorCode gives BAD_REQUEST.
 */
package com.vmware.vcloud.api.presentation.service;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * The entity is held busy by another task (HTTP 400). The message id and arguments name the
 * entity; the entity and task references are not kept.
 */
public class BusyEntityException extends PresentationException {

   private static final long serialVersionUID = 1L;

   public BusyEntityException(EntityRef entity, EntityRef busyTaskRef, MessageId messageId,
         Object[] args) {
      // The arguments come as an array rather than as varargs; a null array becomes an empty one
      // in PresentationException.
      super(400, null, messageId, args);
   }
}
