/*
 * Exercises the ACL manager on one generated catalog id shared among three users of a fresh
 * organization: one gets the read sharing role, one full control, one nothing. Each updateAcl call
 * replaces the whole list for the object, which the test shows by shrinking it from two entries to
 * one and then to none. Between updates it checks the count, both lookup directions and the
 * operations each user is granted, using a security context built per user.
 */
package com.vmware.ssdc.backendbase.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.SecurityFixture;
import com.vmware.ssdc.backendbase.interfaces.AclItemInfo;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Sharing ACLs of an object: kept, found, counted, and the operations they grant.
 */
public class AclTest {

   private static ISecurityManager securityManager;
   private static AclManager aclManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      aclManager = (AclManager) TestProgram.start().getBean("aclManager");
   }

   @Test
   public void updateFindCountAndOperationsOfAnAcl() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser reader = SecurityFixture.createUser(securityManager, org, "reader", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser owner = SecurityFixture.createUser(securityManager, org, "owner", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser other = SecurityFixture.createUser(securityManager, org, "other", SecurityFixture.VAPP_USER_ROLE_ID);
      // A freshly generated id has no ACL yet, so all counts below start from zero.
      BaseObjectId catalogId = BaseObjectId.generate();

      assertTrue(aclManager.updateAcl(ObjectType.CATALOG, catalogId, Arrays.asList(
            new AclItemInfo(ObjectType.CATALOG, catalogId, reader.getOrganizationMemberId(), Constants.SHARING_READ_ROLE_ID),
            new AclItemInfo(ObjectType.CATALOG, catalogId, owner.getOrganizationMemberId(), Constants.SHARING_FULL_ROLE_ID))));
      assertEquals(2, aclManager.getAclCountByObject(ObjectType.CATALOG, catalogId));
      List<AclItemInfo> acl = aclManager.findAclByObject(ObjectType.CATALOG, catalogId);
      assertEquals(2, acl.size());
      // Lookup in the other direction, from member ids to object ids: only the reader's id is
      // given, and only this catalog comes back.
      assertEquals(Collections.singletonList(catalogId), aclManager.findAclByObjectTypeAndOrgMembers(ObjectType.CATALOG,
            Arrays.asList(reader.getOrganizationMemberId())));

      // Read gives some operations but not adding media; full control gives all of read plus more;
      // a user with no entry gets an empty set.
      Set<Operation> read = operations(reader, org, catalogId);
      Set<Operation> full = operations(owner, org, catalogId);
      assertFalse(read.isEmpty());
      assertFalse(read.contains(Operation.CATALOG_ADD_MEDIA));
      assertTrue(full.containsAll(read));
      assertTrue(full.size() > read.size());
      assertTrue(operations(other, org, catalogId).isEmpty());

      // the reader's role changes and the owner is dropped
      aclManager.updateAcl(ObjectType.CATALOG, catalogId, Arrays.asList(
            new AclItemInfo(ObjectType.CATALOG, catalogId, reader.getOrganizationMemberId(), Constants.SHARING_CHANGE_ROLE_ID_LM)));
      // After the replacing update only the reader's entry is left, now with the change role.
      acl = aclManager.findAclByObject(ObjectType.CATALOG, catalogId);
      assertEquals(1, acl.size());
      assertEquals(Constants.SHARING_CHANGE_ROLE_ID_LM, acl.get(0).getSharingRoleId());
      // The change role still grants every operation read did.
      assertTrue(operations(reader, org, catalogId).containsAll(read));

      // An empty list removes every entry of the object.
      aclManager.updateAcl(ObjectType.CATALOG, catalogId, Collections.<AclItemInfo>emptyList());
      assertEquals(0, aclManager.getAclCountByObject(ObjectType.CATALOG, catalogId));
   }

   /**
    * Builds the user's security context in the org and asks which catalog operations its ACL
    * entries allow.
    */
   private static Set<Operation> operations(IOrganizationUser user, IOrganization org, BaseObjectId catalogId) {
      SecurityContext context = securityManager.buildSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      return aclManager.findAvailableOperationsBasedOnAcl(context, ObjectType.CATALOG, catalogId);
   }
}
