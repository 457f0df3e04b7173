/*
 * Lets a caller choose the type string of the EntityRef an object builds for itself.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * An object that can name itself with an {@link EntityRef} of a given entity type.
 */
public interface EntityRefFactory {

   EntityRef createEntityRef(String type);
}
