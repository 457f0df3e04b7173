/*
 * Integration tests of the identity service against the application context from
 * TestProgram.start(), whose beans are fetched once before all tests. Each test creates its own
 * organization with a random name, and random user and group names, so tests don't depend on each
 * other's data. Privileged calls run between setSystemSecurityContext and clearSecurityContext in
 * a finally block. One test covers integrated users, hashed passwords, groups and membership; the
 * other enables SAML for an org, then covers federated users, imported groups with roles, group
 * specs and deletion.
 */
package com.vmware.vcloud.backendbase.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.dao.OrganizationMemberDao;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.backendbase.usermanagement.ExternalPasswordChangeException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.GroupSpec;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.SamlIdentityProviderSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.backendbase.identity.impl.SamlNotEnabledException;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.FederatedGroupModel;
import com.vmware.vcloud.common.model.FederatedUserModel;
import com.vmware.vcloud.common.model.Group;
import com.vmware.vcloud.common.model.IntegratedUserModel;

/**
 * The identity store of the program's context: users and groups of the integrated and the SAML
 * provider, memberships, group specs and local passwords.
 */
public class IdentityServiceTest {

   /**
    * Fixed role ID used for created users and the imported group; the SAML test checks that it
    * comes back as the group spec's role.
    */
   private static final BaseObjectId VAPP_USER_ROLE_ID = BaseObjectId.from("bb55eb81-d4e9-30dc-a612-54fafff57325");
   /**
    * Minimal provider metadata with an entity ID and an SSO endpoint but no signing key, enough to
    * enable SAML for an org in the second test.
    */
   private static final String IDP_METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
         + " entityID=\"http://idp.example/idp\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
         + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://idp.example/sso\"/>"
         + "</md:IDPSSODescriptor></md:EntityDescriptor>";

   private static ISecurityManager securityManager;
   private static IdentityService identityService;
   private static IdentityProviderService providerService;
   private static OrganizationMemberDao orgMemberDao;

   @BeforeClass
   public static void start() throws Exception {
      ApplicationContext context = TestProgram.start();
      securityManager = (ISecurityManager) context.getBean("securityManager");
      identityService = (IdentityService) context.getBean("identityServiceBean");
      providerService = (IdentityProviderService) context.getBean("identityProviderServiceBean");
      orgMemberDao = (OrganizationMemberDao) context.getBean("orgMemberDao");
   }

   /**
    * Name is "ids-" plus the first eight UUID characters, for example "ids-1a2b3c4d"; the finally
    * block clears the system context even if creation throws, so no later test inherits it.
    */
   private static BaseObjectId createOrg() {
      OrgSpec spec = new OrgSpec();
      spec.setName("ids-" + UUID.randomUUID().toString().substring(0, 8));
      spec.setDisplayName(spec.getName());
      spec.setDescription("");
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.CreateOrganization(spec).getOrganizationId();
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   /**
    * Reference with the org type and an empty name, used to tie users and group specs to the org.
    */
   private static EntityRef orgRef(BaseObjectId orgId) {
      return new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", "");
   }

   @Test
   public void integratedUsersGroupsAndPasswords() {
      BaseObjectId orgId = createOrg();
      String name = "local-" + UUID.randomUUID();
      securityManager.setSystemSecurityContext();
      try {
         securityManager.createUser(orgId, name, "secret", VAPP_USER_ROLE_ID);
      } finally {
         securityManager.clearSecurityContext();
      }
      // The user ID is read back through the member DAO by org and name, since createUser's result
      // isn't used.
      BaseObjectId userId = orgMemberDao.getOrganizationUser(orgId, name).getMemberId();
      assertEquals(IdentityProviderType.INTEGRATED, identityService.getUser(userId).getProviderType());
      IntegratedUserModel user = identityService.getIntegratedUser(userId);
      // Lookup by source and name in source must return the same user, so both keys are stored
      // consistently.
      assertEquals(userId, identityService.findUserBySourceAndNameInSource(user.getSourceId(), user.getNameInSource()).getUserId());

      // passwords are stored hashed; null clears
      identityService.setPassword(userId, "other");
      // After setPassword the stored value must be present and differ from the plain text; passing
      // null then clears it.
      String hash = identityService.getIntegratedUser(userId).getPassword();
      assertNotNull(hash);
      assertFalse("other".equals(hash));
      identityService.setPassword(userId, null);
      assertNull(identityService.getIntegratedUser(userId).getPassword());

      // a group of the user's source, and the membership
      GroupSpec spec = new GroupSpec(null, "grp-" + UUID.randomUUID(), null);
      // Name in source equals the name, which lets findGroupByNameInSource below find the group by
      // the spec's name.
      spec.setNameInSource(spec.getName());
      spec.setProviderType(IdentityProviderType.INTEGRATED);
      // The group's source is the user's source, so it belongs to the same integrated source as
      // the user it is later attached to.
      spec.setSourceEntityRef(new EntityRef(user.getSourceId().toString(), "com.vmware.vcloud.entity.source", ""));
      BaseObjectId groupId = identityService.insertGroup(spec);
      Group group = identityService.findGroupByNameInSource(user.getSourceId(), spec.getName());
      assertEquals(groupId, group.getId());
      // The spec was given a null description, and the stored group is expected to hold an empty
      // string instead.
      assertEquals("", group.getDescription());
      group.setDescription("changed");
      identityService.updateGroup(group);
      assertEquals("changed", identityService.getGroup(groupId).getDescription());
      // The user is read again before its groups are changed, so the update starts from the stored
      // state rather than the copy read earlier.
      user = identityService.getIntegratedUser(userId);
      user.getGrps().add(group);
      identityService.updateUser(user);
      // Membership must be visible from both sides: the user's groups and the group's users.
      assertEquals(Collections.singletonList(groupId), identityService.getGroupsByUserId(userId));
      assertEquals(Collections.singletonList(userId), identityService.getUsersForGroup(groupId));

      // an external user's password cannot be changed
      user = identityService.getIntegratedUser(userId);
      // Once the user is marked external, setPassword must throw ExternalPasswordChangeException
      // and leave the password as it was, still null from the earlier clear.
      user.setExternal(true);
      identityService.updateUser(user);
      try {
         identityService.setPassword(userId, "again");
         fail("the password of an external user was changed");
      } catch (ExternalPasswordChangeException expected) {
      }
      assertNull(identityService.getIntegratedUser(userId).getPassword());

      // The membership is removed first; only then is the group deleted and its lookup expected to
      // return null.
      user.getGrps().clear();
      identityService.updateUser(user);
      identityService.deleteGroup(groupId, IdentityProviderType.INTEGRATED);
      assertNull(identityService.findGroupByNameInSource(user.getSourceId(), spec.getName()));
   }

   @Test
   public void federatedUsersGroupsAndGroupSpecs() {
      BaseObjectId orgId = createOrg();
      UserSpec userSpec = new UserSpec();
      userSpec.setName("fed-" + UUID.randomUUID());
      userSpec.setOrgEntityRef(orgRef(orgId));
      // Before the org has a SAML provider, inserting a SAML user must throw
      // SamlNotEnabledException; the same spec succeeds once the provider is set.
      userSpec.setProviderType(IdentityProviderType.SAML);
      try {
         identityService.insertUser(userSpec);
         fail("a SAML user was added to an org without SAML");
      } catch (SamlNotEnabledException expected) {
      }

      SamlIdentityProviderSettings settings = new SamlIdentityProviderSettings();
      settings.setMetadata(IDP_METADATA);
      // Storing the metadata creates the org's SAML provider, whose ID keys all federated user and
      // group lookups below.
      providerService.updateSamlIdentityProvider(orgId, settings);
      BaseObjectId providerId = providerService.getIdentityProvider(orgId, IdentityProviderType.SAML).getId();
      BaseObjectId userId = identityService.insertUser(userSpec);
      assertEquals(IdentityProviderType.SAML, identityService.getUser(userId).getProviderType());
      // Lookup is made with the name upper-cased and must still find the user; after deletion the
      // original-case lookup is expected to return null.
      FederatedUserModel user = identityService.getFederatedUser(providerId, userSpec.getName().toUpperCase());
      assertNotNull(user);
      assertTrue(identityService.getGroupsByUserId(userId).isEmpty());

      // a group imported with a role gives a group spec of the org
      String groupName = "fg-" + UUID.randomUUID();
      GroupSpec spec = new GroupSpec(null, groupName, "");
      spec.setProviderType(IdentityProviderType.SAML);
      spec.setOrgEntityRef(orgRef(orgId));
      // The role reference is the role spec's own self reference, so its ID is the fixed role ID
      // checked further down.
      spec.setRoleEntityRef(securityManager.getRoleSpec(VAPP_USER_ROLE_ID).getSelf());
      securityManager.setSystemSecurityContext();
      try {
         securityManager.importGroup(spec);
      } finally {
         securityManager.clearSecurityContext();
      }
      FederatedGroupModel group = identityService.getFederatedGroup(providerId, groupName);
      // A batch lookup with one known and one unknown name returns only the known group, giving
      // size 1.
      assertEquals(1, identityService.getFederatedGroups(providerId, java.util.Arrays.asList(groupName, "unknown")).size());
      List<GroupSpec> specs = identityService.getGroupSpecsByOrgId(orgId);
      assertEquals(1, specs.size());
      assertEquals(groupName, specs.get(0).getName());
      assertEquals(IdentityProviderType.SAML, specs.get(0).getProviderType());
      // The role is compared as a string because the reference carries its ID as text.
      assertEquals(VAPP_USER_ROLE_ID.toString(), specs.get(0).getRoleEntityRef().getId());

      // Groups are replaced with a new set holding just the imported group, so the user's group
      // list must become exactly that group's ID.
      user.setGrps(new HashSet<FederatedGroupModel>(Collections.singleton(group)));
      identityService.updateUser(user);
      assertEquals(Collections.singletonList(group.getId()), identityService.getGroupsByUserId(userId));

      // Groups are cleared and saved before deleting the user, the same order as in the integrated
      // test.
      user.getGrps().clear();
      identityService.updateUser(user);
      identityService.deleteUser(userId, IdentityProviderType.SAML);
      assertNull(identityService.getFederatedUser(providerId, userSpec.getName()));
      try {
         // A null user ID is expected to be refused with IllegalArgumentException.
         identityService.getUser(null);
         fail("a null user id was accepted");
      } catch (IllegalArgumentException expected) {
      }
   }
}
