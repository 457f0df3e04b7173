package com.vmware.vcloud.api.framework.authz;

import com.vmware.vcloud.api.framework.model.AclRuleModel;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.util.Collection;

/**
 * Looks up the access control rules on resources.
 */
public interface ResourceManagementService {

   Collection<AclRuleModel> getAllAclRulesByPrincipalTypeAndPrincipalId(PrincipalTypeEnum principalType,
         BaseObjectId principalId);

   Collection<AclRuleModel> getAllAclRulesByPrincipalType(PrincipalTypeEnum principalType);
}
