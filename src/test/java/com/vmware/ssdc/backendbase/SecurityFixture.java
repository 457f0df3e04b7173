/*
 * Creates orgs and enabled local users for the security tests; neither helper sets a security
 * context, so the caller must already hold one with enough rights. Org names carry a full random
 * UUID, with a display name built from the name. Users get the plain name passed in and the shared
 * password, and the role id is turned into an entity reference through the security manager.
 */
package com.vmware.ssdc.backendbase;

import java.util.UUID;

import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Orgs and enabled local users with unique names, made through the security manager.
 */
public final class SecurityFixture {

   /**
    * Fixed role ids resolved through getRoleSpec in createUser, so they must exist as roles in the
    * database.
    */
   public static final BaseObjectId ORG_ADMIN_ROLE_ID = BaseObjectId.from("279ae0f1-e344-39a6-ae8e-8a036d77081f");
   public static final BaseObjectId VAPP_USER_ROLE_ID = BaseObjectId.from("bb55eb81-d4e9-30dc-a612-54fafff57325");
   public static final String PASSWORD = "secret";

   private SecurityFixture() {
   }

   public static IOrganization createOrg(ISecurityManager securityManager) {
      OrgSpec spec = new OrgSpec();
      spec.setName("org-" + UUID.randomUUID());
      spec.setDisplayName("Org " + spec.getName());
      spec.setDescription("");
      return securityManager.CreateOrganization(spec);
   }

   public static IOrganizationUser createUser(ISecurityManager securityManager, IOrganization org, String name,
         BaseObjectId roleId) {
      UserSpec spec = new UserSpec();
      // The name is used as given, so it is unique only within one org; each test makes a fresh
      // org.
      spec.setName(name);
      spec.setEnabled(true);
      spec.setRoleEntityRef(securityManager.getRoleSpec(roleId).getSelf());
      return securityManager.createUser(org.getOrganizationId(), spec, PASSWORD);
   }
}
