/*
 * Read-only view of a right: its id, name, description and category.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.vcloud.common.model.BaseObjectId;

public interface IRight {
   BaseObjectId getRightID();

   String getName();

   String getDescription();

   String getCategory();
}
