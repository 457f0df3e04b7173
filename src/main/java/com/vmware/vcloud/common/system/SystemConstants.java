/*
 * Holds fixed BaseObjectId values, built once at class initialization through BaseObjectId.from
 * and shared by every caller.
 */
package com.vmware.vcloud.common.system;

import com.vmware.vcloud.common.model.BaseObjectId;

public class SystemConstants {

   /**
    * The id of the system organization.
    */
   public static final BaseObjectId SYS_ORG_ID = BaseObjectId.from(1, "org");

   /**
    * The id that names no object; the same as the invalid ids of
    * com.vmware.ssdc.backendbase.interfaces.Constants.
    */
   public static final BaseObjectId INVALID_ID = BaseObjectId.from(0);
}
