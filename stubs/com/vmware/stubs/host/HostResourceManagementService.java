/*
 * STAND-IN for the host program's resource management service, which holds the access control
 * rules on resources. The host program is not part of this project: this keeps the rules in
 * memory, by principal type, so that the project's code that asks for them runs.
 */
package com.vmware.stubs.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vmware.vcloud.api.framework.authz.PrincipalTypeEnum;
import com.vmware.vcloud.api.framework.authz.ResourceManagementService;
import com.vmware.vcloud.api.framework.model.AclRuleModel;
import com.vmware.vcloud.common.model.BaseObjectId;

public class HostResourceManagementService implements ResourceManagementService {

   /**
    * Nothing in this stub adds to rules, so both lookups always return an empty list, where the
    * host service returns its stored rules.
    */
   private final List<Object[]> rules = new ArrayList<Object[]>();

   @Override
   public synchronized Collection<AclRuleModel> getAllAclRulesByPrincipalTypeAndPrincipalId(
         PrincipalTypeEnum principalType, BaseObjectId principalId) {
      List<AclRuleModel> result = new ArrayList<AclRuleModel>();
      for (AclRuleModel rule : getAllAclRulesByPrincipalType(principalType)) {
         if (principalId.equals(rule.getPrincipalId())) {
            result.add(rule);
         }
      }
      return result;
   }

   @Override
   public synchronized Collection<AclRuleModel> getAllAclRulesByPrincipalType(PrincipalTypeEnum principalType) {
      List<AclRuleModel> result = new ArrayList<AclRuleModel>();
      for (Object[] entry : rules) {
         if (entry[0] == principalType) {
            result.add((AclRuleModel) entry[1]);
         }
      }
      return result;
   }
}
