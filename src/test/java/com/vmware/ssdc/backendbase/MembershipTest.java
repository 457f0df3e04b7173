/*
 * Checks org membership through OrganizationFactory and ISecurityManager. CreateOrgMember adds a
 * user to another org, or updates the row that already exists. A user whose role is set to the
 * invalid role becomes stranded, and gets a role back. The system org refuses to demote its last
 * administrator. ConversationFactory.clearThreadLocal drops the thread's conversation, so the next
 * lookup reads the stored state and not objects held from before.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.OrganizationMemberInfo;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Org membership: members made and updated, users stranded and unstranded with their roles, and the
 * last system administrator kept.
 */
public class MembershipTest {

   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
   }

   @Test
   public void createOrgMembers() {
      IOrganization home = SecurityFixture.createOrg(securityManager);
      IOrganization other = SecurityFixture.createOrg(securityManager);
      // New members of this org take its default deployed-VM quota; the test checks 7 below.
      other.setDefDeployedVmQuota(7);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, home, "member", SecurityFixture.VAPP_USER_ROLE_ID);

      // a new membership row in the other org, with that org's default quota
      OrganizationFactory.getInstance().CreateOrgMember((AbstractOrganization) other,
            new OrganizationMemberInfo(EnumMemberType.User, user.getMemberId(), SecurityFixture.VAPP_USER_ROLE_ID));
      IOrganizationUser member = securityManager.findOrgUser(other.getOrganizationId(), user.getMemberId());
      assertEquals("member", member.getMemberName());
      assertEquals(SecurityFixture.VAPP_USER_ROLE_ID, member.getAppRoleID());
      assertEquals(7, member.getDeployedVmQuota());
      // The membership in the home org is a separate row and keeps its own id.
      assertEquals(user.getOrganizationMemberId(),
            securityManager.findOrgUser(home.getOrganizationId(), user.getMemberId()).getOrganizationMemberId());

      // the existing row is updated in place
      OrganizationFactory.getInstance().CreateOrgMember((AbstractOrganization) other,
            new OrganizationMemberInfo(EnumMemberType.User, user.getMemberId(), SecurityFixture.ORG_ADMIN_ROLE_ID));
      IOrganizationUser updated = securityManager.findOrgUser(other.getOrganizationId(), user.getMemberId());
      assertEquals(member.getOrganizationMemberId(), updated.getOrganizationMemberId());
      assertEquals(SecurityFixture.ORG_ADMIN_ROLE_ID, updated.getAppRoleID());
   }

   @Test
   public void usersWithoutRoleAreStranded() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "member", SecurityFixture.VAPP_USER_ROLE_ID);
      user.UpdateAppRoleID(Constants.INVALID_ROLE_ID);
      // Drops the thread's conversation, so the next lookup reads the stranded flag from storage.
      ConversationFactory.clearThreadLocal();
      assertTrue(securityManager.findOrgUser(org.getOrganizationId(), user.getMemberId()).getIsStranded());

      // Setting a valid role again clears the stranded flag.
      securityManager.findOrgUser(org.getOrganizationId(), user.getMemberId()).UpdateAppRoleID(SecurityFixture.VAPP_USER_ROLE_ID);
      ConversationFactory.clearThreadLocal();
      assertFalse(securityManager.findOrgUser(org.getOrganizationId(), user.getMemberId()).getIsStranded());
   }

   @Test
   public void lastSystemAdministratorIsKept() {
      IOrganization system = securityManager.findOrg(Constants.SYS_ORG_ID);
      // Counts administrators in the shared system org, not counting the system user. This tells
      // whether the new admin below will be the only one that counts.
      int otherAdmins = 0;
      for (IOrganizationUser user : system.getOrganizationUsers()) {
         if (Constants.ADMIN_ROLE_ID.equals(user.getAppRoleID()) && !Constants.SYS_USER_ID.equals(user.getMemberId())) {
            otherAdmins++;
         }
      }
      // The system org is shared, so a random 8-character suffix keeps the user names unique.
      String suffix = UUID.randomUUID().toString().substring(0, 8);
      IOrganizationUser first = SecurityFixture.createUser(securityManager, system, "admin1-" + suffix, Constants.ADMIN_ROLE_ID);
      // The refusals can only be checked when the first new admin is the only counted
      // administrator.
      if (otherAdmins == 0) {
         try {
            first.UpdateAppRoleID(Constants.INVALID_ROLE_ID);
            fail("the last system administrator was demoted");
         } catch (LMException expected) {
         }
         try {
            first.UpdateAppRoleID(SecurityFixture.VAPP_USER_ROLE_ID);
            fail("the last system administrator was given another role");
         } catch (LMException expected) {
         }
      }
      // With a second administrator in place, the first may now lose the role.
      IOrganizationUser second = SecurityFixture.createUser(securityManager, system, "admin2-" + suffix, Constants.ADMIN_ROLE_ID);
      securityManager.findOrgUser(Constants.SYS_ORG_ID, first.getMemberId()).UpdateAppRoleID(Constants.INVALID_ROLE_ID);
      ConversationFactory.clearThreadLocal();
      assertTrue(securityManager.findOrgUser(Constants.SYS_ORG_ID, first.getMemberId()).getIsStranded());
      // Stranding the first admin leaves the second one's role unchanged.
      assertEquals(Constants.ADMIN_ROLE_ID, securityManager.findOrgUser(Constants.SYS_ORG_ID, second.getMemberId()).getAppRoleID());
   }
}
