package com.vmware.vcloud.api.framework.model;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * An access control rule, as far as it names its principal (for example a right) by id.
 */
public class AclRuleModel {

   private BaseObjectId principalId;

   public BaseObjectId getPrincipalId() {
      return principalId;
   }
}
