/*
 * Checks role and right management against the started program. The right manager and right
 * service create, update and delete roles and rights, and the security manager lists app and
 * sharing roles. CRole objects loaded through HibernateRoleDao edit a role's rights directly. Each
 * test runs in the system context set before it, and random UUIDs keep names from colliding
 * between tests that share the database.
 */
package com.vmware.ssdc.backendbase.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.CRole;
import com.vmware.ssdc.backendbase.SecurityFixture;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRightsDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateRoleDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.InvalidRightException;
import com.vmware.ssdc.library.exceptions.InvalidRoleException;
import com.vmware.ssdc.library.exceptions.LMDuplicateNameException;
import com.vmware.ssdc.library.exceptions.LMReadonlyException;
import com.vmware.ssdc.library.exceptions.LMRoleDeleteException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.RightSpec;
import com.vmware.vcloud.api.presentation.entity.org.RoleSpec;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.RightService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.Rights;
import com.vmware.vcloud.common.model.Role;

/**
 * App and sharing roles, roles kept by the right manager, the rights catalogue of the right service
 * and the right edits of a role.
 */
public class RoleRightTest {

   private static ISecurityManager securityManager;
   private static RightManager rightManager;
   private static RightService rightService;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      rightManager = (RightManager) TestProgram.start().getBean("rightManager");
      rightService = (RightService) TestProgram.start().getBean("rightService");
   }

   @Before
   public void systemContext() {
      securityManager.setSystemSecurityContext();
   }

   /**
    * Walks Right in enum order, skips SYSTEM_ADMINISTRATION and keeps each right found stored
    * under its value, stopping once count rights are held. For example, count 2 gives the first
    * two stored non-admin rights; fewer come back if fewer are stored, which would break the get
    * calls below.
    */
   private static List<Rights> builtInRights(int count) {
      List<Rights> rights = new ArrayList<Rights>();
      for (Right right : Right.values()) {
         Rights stored = right == Right.SYSTEM_ADMINISTRATION ? null : HibernateRightsDao.getInstance().get(right.getValue());
         if (stored != null && rights.size() < count) {
            rights.add(stored);
         }
      }
      return rights;
   }

   /**
    * Adds an app role with a random name holding the given rights, and returns the spec that
    * addAppRole gives back.
    */
   private static RoleSpec newRole(Rights... rights) {
      RoleSpec spec = new RoleSpec();
      spec.setName("role-" + UUID.randomUUID());
      spec.setDescription("test role");
      List<EntityRef> refs = new ArrayList<EntityRef>();
      for (Rights right : rights) {
         refs.add(right.createEntityRef());
      }
      return rightManager.addAppRole(spec, refs);
   }

   @Test
   public void appAndSharingRoles() {
      List<String> appRoles = new ArrayList<String>();
      for (RoleSpec role : securityManager.getAppRoles()) {
         appRoles.add(role.getName());
      }
      // App roles include vApp User but not System Administrator, and the system org's only app
      // role is the admin role.
      assertTrue(appRoles.contains("vApp User"));
      assertFalse(appRoles.contains("System Administrator"));
      List<RoleSpec> systemOrgRoles = securityManager.getAppRoles(Constants.SYS_ORG_ID);
      assertEquals(1, systemOrgRoles.size());
      assertEquals(Constants.ADMIN_ROLE_ID, BaseObjectId.from(systemOrgRoles.get(0).getSelf()));
      List<String> sharingRoles = new ArrayList<String>();
      for (RoleSpec role : securityManager.getSharingRoles()) {
         sharingRoles.add(role.getName());
      }
      // The names are sorted first, so the check ignores the order the security manager returns
      // them in.
      assertEquals(Arrays.asList("Change", "Full Control", "Read"), sorted(sharingRoles));
      assertEquals("Read", securityManager.getRoleSpec(Constants.SHARING_READ_ROLE_ID).getName());
      try {
         // A generated ID matches no role, so InvalidRoleException is expected.
         securityManager.getRoleSpec(BaseObjectId.generate());
         fail("an unknown role gave a spec");
      } catch (InvalidRoleException expected) {
      }
   }

   private static List<String> sorted(List<String> names) {
      Collections.sort(names);
      return names;
   }

   @Test
   public void addUpdateFindAndDeleteRoles() {
      List<Rights> rights = builtInRights(3);
      RoleSpec spec = new RoleSpec();
      spec.setName("role-" + UUID.randomUUID());
      spec.setDescription("first");
      // the system administration right is never given to an app role
      rightManager.addAppRole(spec, Arrays.asList(rights.get(0).createEntityRef(), rights.get(1).createEntityRef(),
            Right.SYSTEM_ADMINISTRATION.createEntityRef()));
      // The role's ID is read from the spec after addAppRole, which shows the add fills in the
      // spec's entity reference.
      BaseObjectId roleId = BaseObjectId.from(spec.getEntityRef());
      Role role = rightManager.findRoleByName(spec.getName());
      assertEquals(roleId, role.getRoleId());
      // Only 2 of the 3 rights passed are stored, because the system administration right is
      // dropped.
      assertEquals(2, rightManager.findRightsByRole(roleId).size());

      spec.setName(spec.getName() + "-renamed");
      // updateRole replaces the whole right set with rights.get(2) and applies the new name.
      rightManager.updateRole(spec, Arrays.asList(rights.get(2).createEntityRef()));
      assertEquals(spec.getName(), rightManager.findRoleById(roleId).getName());
      assertEquals(Collections.singleton(rights.get(2)), rightManager.findRightsByRole(roleId));

      RoleSpec duplicate = new RoleSpec();
      duplicate.setName(spec.getName());
      try {
         // A name already taken is refused with LMDuplicateNameException, even with no rights.
         rightManager.addAppRole(duplicate, Collections.<EntityRef>emptyList());
         fail("a duplicate role name was added");
      } catch (LMDuplicateNameException expected) {
      }
      try {
         // A right ID that matches nothing is refused with InvalidRightException.
         rightManager.addAppRole(newSpec(), Arrays.asList(new EntityRef(BaseObjectId.generate().toString(), null, null)));
         fail("a role with an unknown right was added");
      } catch (InvalidRightException expected) {
      }

      // a role held by an org member is not deleted
      IOrganization org = SecurityFixture.createOrg(securityManager);
      // A member holding the role makes deleteRole throw BadRequestException; a role held by no
      // one is deleted and afterwards cannot be found.
      SecurityFixture.createUser(securityManager, org, "holder", roleId);
      try {
         rightManager.deleteRole(roleId);
         fail("a role in use was deleted");
      } catch (BadRequestException expected) {
      }
      RoleSpec unused = newRole(rights.get(0));
      rightManager.deleteRole(BaseObjectId.from(unused.getEntityRef()));
      assertNull(rightManager.findRoleById(BaseObjectId.from(unused.getEntityRef())));
   }

   private static RoleSpec newSpec() {
      RoleSpec spec = new RoleSpec();
      spec.setName("role-" + UUID.randomUUID());
      return spec;
   }

   @Test
   public void rightsCatalogue() throws Exception {
      // The random namespace is the first 8 characters of a UUID, so the category and namespace
      // lookups below each find only this right.
      String namespace = "ns" + UUID.randomUUID().toString().substring(0, 8);
      String category = "cat-" + namespace;
      RightSpec spec = new RightSpec();
      spec.setName("right");
      spec.setCategory(category);
      spec.setServiceNamespace(namespace);
      spec.setDescription("a right");
      RightSpec added = rightService.addRight(spec);
      assertNotNull(added.getEntityRef());
      // The stored name contains the namespace, so it is not just the bare "right".
      assertTrue(added.getName().contains(namespace));
      assertEquals(added.getName(), rightService.getRightSpec(added.getEntityRef()).getName());
      assertEquals(1, rightService.getRightsByCategory(category).size());
      assertEquals(1, rightService.getRightsByServiceNamespace(namespace).size());
      // every new right goes to the system administrator role
      assertTrue(names(rightService.getRoleRights(new EntityRef(Constants.ADMIN_ROLE_ID.toString(),
            "com.vmware.vcloud.entity.role", null))).contains(added.getName()));
      try {
         // The same spec again is refused with BadRequestException.
         rightService.addRight(spec);
         fail("a duplicate right name was added");
      } catch (BadRequestException expected) {
      }

      added.setDescription("changed");
      assertEquals("changed", rightService.updateRight(added).getDescription());

      // a right held by a non-admin role is not deleted
      Rights stored = rightManager.findRightById(BaseObjectId.from(added.getEntityRef()));
      // A right held by a role is refused with OperationDeniedException. The role is deleted
      // afterwards so the right becomes unused before the clear below.
      RoleSpec holder = newRole(stored);
      try {
         rightService.deleteRight(added.getEntityRef());
         fail("a right held by a role was deleted");
      } catch (OperationDeniedException expected) {
      }
      rightManager.deleteRole(BaseObjectId.from(holder.getEntityRef()));

      // unused, writable rights are cleared; built-in read-only ones stay
      Rights readOnly = builtInRights(1).get(0);
      // readOnly is taken before the clear; afterwards the unused test right is gone and the
      // built-in right is still listed.
      rightService.clearUnusedRights();
      assertNull(rightManager.findRightById(BaseObjectId.from(added.getEntityRef())));
      assertTrue(names(rightService.getAllRights()).contains(readOnly.getName()));

      // a right made read-only after it was read is not deleted through the stale copy
      spec.setName("stale");
      // The spec is reused under the name "stale" and read back as a Rights object before the
      // database row changes.
      Rights stale = rightManager.findRightById(BaseObjectId.from(rightService.addRight(spec).getEntityRef()));
      JdbcTemplate jdbc = new JdbcTemplate(TestProgram.start().getBean("dataSource", DataSource.class));
      String readOnlyUpdate = "UPDATE rights SET is_readonly = ? WHERE right_id = ?";
      // is_readonly is flipped straight in the table, so the copy held in memory is out of date.
      // deleteRight still refuses, which shows it does not rely on the stale copy. After the flag
      // is reset, the same copy deletes.
      jdbc.update(readOnlyUpdate, true, stale.getRightId().toString());
      try {
         rightManager.deleteRight(stale);
         fail("a read-only right was deleted");
      } catch (OperationDeniedException expected) {
      }
      jdbc.update(readOnlyUpdate, false, stale.getRightId().toString());
      rightManager.deleteRight(stale);
      assertNull(rightManager.findRightById(stale.getRightId()));

      // a right's reference leads back to it
      assertEquals(Right.DISK_VIEW, Right.from(Right.DISK_VIEW.createEntityRef()));
   }

   private static List<String> names(List<RightSpec> specs) {
      List<String> names = new ArrayList<String>();
      for (RightSpec spec : specs) {
         names.add(spec.getName());
      }
      return names;
   }

   @Test
   public void roleRightEditsAndReadOnlyRoles() {
      List<Rights> rights = builtInRights(2);
      RoleSpec spec = newRole(rights.get(0));
      BaseObjectId roleId = BaseObjectId.from(spec.getEntityRef());
      // The DAO is made directly, outside the program's beans.
      HibernateRoleDao roleDao = new HibernateRoleDao();

      CRole role = (CRole) roleDao.getRole(roleId);
      // AddRight and then DeleteRight on the CRole leave only rights.get(1), as the right manager
      // sees it.
      role.AddRight(rights.get(1).getRightId());
      role.DeleteRight(rights.get(0).getRightId());
      assertEquals(Collections.singleton(rights.get(1)), rightManager.findRightsByRole(roleId));
      // UpdateRights sets the full list, so both rights are held afterwards.
      role.UpdateRights(Arrays.asList(rights.get(0).getRightId(), rights.get(1).getRightId()));
      assertEquals(2, rightManager.findRightsByRole(roleId).size());
      try {
         // An unknown right ID is refused with InvalidRightException.
         role.AddRight(BaseObjectId.generate());
         fail("an unknown right was added");
      } catch (InvalidRightException expected) {
      }

      IOrganization org = SecurityFixture.createOrg(securityManager);
      SecurityFixture.createUser(securityManager, org, "holder", roleId);
      try {
         // A member holding the role makes delete throw LMRoleDeleteException.
         role.delete();
         fail("a role held by a member was deleted");
      } catch (LMRoleDeleteException expected) {
      }

      // The sharing Read role is read-only, so any AddRight on it throws LMReadonlyException.
      CRole readOnly = (CRole) roleDao.getRole(Constants.SHARING_READ_ROLE_ID);
      try {
         readOnly.AddRight(rights.get(0).getRightId());
         fail("a read-only role was changed");
      } catch (LMReadonlyException expected) {
      }
   }
}
