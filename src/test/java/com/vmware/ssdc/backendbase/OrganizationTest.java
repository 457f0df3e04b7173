/*
 * Exercises organization creation, lookup, name validation and enabling against a backend started
 * through TestProgram, with every call going through one shared security manager. The class setup
 * fills that static field once and also starts UserTest, so the helpers createOrg here and
 * UserTest.createUser can be called from this class, from UserTest or from SessionTest in any
 * order. Each test makes its own org with a random eight-character suffix, so tests share no data
 * and can run again and again against the same database. Org creation runs under the system
 * security context, which is always cleared again afterwards.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.dao.impl.HibernateJobDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberDao;
import com.vmware.ssdc.backendbase.dao.impl.HibernateOrganizationMemberSourceDao;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISysOrganization;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.MemberProviderType;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.exceptions.LMDuplicateNameException;
import com.vmware.ssdc.util.LMException;
import com.vmware.ssdc.backendbase.interfaces.EnumMemberType;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.backendbase.federation.identity.IdentityProviderService;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.LastJobs;
import com.vmware.vcloud.api.presentation.entity.org.IdentityProviderType;

/**
 * Creating, finding, enabling and disabling organizations through the security manager.
 */
public class OrganizationTest {

   /**
    * Shared by every test and by the static createOrg helper; it stays null until start has run,
    * and start uses that as its guard.
    */
   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      // The field is assigned before UserTest.start is called, so when UserTest.start calls back
      // into this method the null check stops the two setups from recursing into each other.
      if (securityManager == null) {
         securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
         UserTest.start();
      }
   }

   /**
    * Builds a unique name from the prefix and the first eight characters of a random UUID, e.g.
    * "create-" plus "3f2a9c1b" gives "create-3f2a9c1b". Creation needs the system context, and the
    * finally block clears it even when creation throws, so a failure never leaves later calls
    * running as system.
    */
   static IOrganization createOrg(String prefix) {
      OrgSpec spec = new OrgSpec();
      spec.setName(prefix + UUID.randomUUID().toString().substring(0, 8));
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.CreateOrganization(spec);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void createOrganization() throws Exception {
      IOrganization org = createOrg("create-");
      BaseObjectId orgId = org.getOrganizationId();
      // Creation must also fill in default SMTP and email settings, not just the org record.
      assertNotNull(org.getSmtpServer());
      assertNotNull(org.getOrgEmail());
      // The new org is registered as a member of the system org under the Organization member
      // type.
      assertNotNull(HibernateOrganizationMemberDao.getInstance().getOrganizationMember(Constants.SYS_ORG_ID,
            EnumMemberType.Organization, orgId));
      // Exactly one LOCAL member source is expected; a second one would make the count 2 and fail.
      assertEquals(1, new HibernateOrganizationMemberSourceDao().getByOrgIdAndType(orgId, MemberProviderType.LOCAL).size());
      // Each org gets its own hidden system user, whose username is "system".
      BaseObjectId hiddenUser = securityManager.getHiddenSystemUser(orgId);
      assertEquals("system", securityManager.findUserById(hiddenUser).getUsername());
      IdentityProviderService providers = (IdentityProviderService) TestProgram.start().getBean("identityProviderServiceBean");
      assertNotNull(providers.getIdentityProvider(orgId, IdentityProviderType.INTEGRATED));
      // The job is looked up by an entity reference built from the org's id, the org entity type
      // and the org's name, so a missing creation job makes the result null.
      LastJobs job = new HibernateJobDao().findLastJob(new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", org.getName()));
      assertNotNull(job);
   }

   @Test
   public void emptyOrDuplicateNameIsRefused() {
      // This org supplies a name that is already taken, for the duplicate case below.
      IOrganization org = createOrg("dup-");
      OrgSpec spec = new OrgSpec();
      securityManager.setSystemSecurityContext();
      try {
         // An empty name must raise an LMException, while reusing an existing name must raise the
         // more specific LMDuplicateNameException.
         spec.setName("");
         try {
            securityManager.CreateOrganization(spec);
            fail("an org without a name was created");
         } catch (LMException expected) {
         }
         // The same spec object is reused; only its name changes.
         spec.setName(org.getName());
         try {
            securityManager.CreateOrganization(spec);
            fail("a second org with the same name was created");
         } catch (LMDuplicateNameException expected) {
         }
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void lookUpOrganizations() {
      IOrganization org = createOrg("find-");
      BaseObjectId orgId = org.getOrganizationId();
      // Every lookup variant, by id, by name and through the org and spec lists, must resolve to
      // this same org.
      assertEquals(org.getName(), securityManager.findOrg(orgId).getName());
      assertEquals(org.getName(), securityManager.findOrganization(orgId).getName());
      assertEquals(orgId, securityManager.FindOrganization(org.getName()).getOrganizationId());
      assertEquals(orgId, securityManager.findOrgByName(org.getName()).getOrganizationId());
      assertEquals(orgId, securityManager.findOrg(org.getName()).getOrganizationId());
      // The name embeds the org's own id, so it cannot match any org and the lookup returns null
      // instead of throwing.
      assertNull(securityManager.findOrgByName("no-such-org-" + orgId));
      assertEquals(orgId, BaseObjectId.from(securityManager.getOrgEntityRef(orgId)));
      // BaseObjectId.generate yields an id no org has, so no entity reference is found.
      assertNull(securityManager.getOrgEntityRef(BaseObjectId.generate()));
      assertTrue(containsOrg(securityManager.GetOrganizations(), orgId));
      assertTrue(containsSpec(securityManager.getAllOrganizations(), orgId));

      // A user created in the new org reaches only that org: the list has exactly one spec, and it
      // is this org.
      IOrganizationUser user = UserTest.createUser(orgId, "reach-");
      List<OrgSpec> reachable = securityManager.getOrganizationsAccessibleByUser(user.getMemberId());
      assertEquals(1, reachable.size());
      assertTrue(containsSpec(reachable, orgId));

      // The system org has the fixed id Constants.SYS_ORG_ID and reports itself as the system org,
      // while an ordinary org does not.
      ISysOrganization sysOrg = securityManager.GetSysOrg();
      assertEquals(Constants.SYS_ORG_ID, sysOrg.getOrganizationId());
      assertTrue(sysOrg.getIsSysOrganization());
      assertFalse(org.getIsSysOrganization());
   }

   @Test
   public void enableAndDisableOrganization() {
      IOrganization org = createOrg("enable-");
      BaseObjectId orgId = org.getOrganizationId();
      // New orgs start enabled, and SetIsEnabled on the org object is visible through a fresh
      // findOrg lookup in both directions.
      assertTrue(org.getIsEnabled());
      org.SetIsEnabled(false);
      assertFalse(securityManager.findOrg(orgId).getIsEnabled());
      org.SetIsEnabled(true);
      assertTrue(securityManager.findOrg(orgId).getIsEnabled());
      try {
         // Disabling the system org is refused with UnsupportedOperationException.
         securityManager.GetSysOrg().SetIsEnabled(false);
         fail("the system org was disabled");
      } catch (UnsupportedOperationException expected) {
      }
   }

   /**
    * Linear scan comparing ids with equals on the wanted id, so a null org id in the list does not
    * throw; an empty list gives false.
    */
   private static boolean containsOrg(List<IOrganization> orgs, BaseObjectId orgId) {
      for (IOrganization org : orgs) {
         if (orgId.equals(org.getOrganizationId())) {
            return true;
         }
      }
      return false;
   }

   /**
    * The id of each spec is recovered from its self entity reference through BaseObjectId.from; an
    * empty list gives false.
    */
   private static boolean containsSpec(List<OrgSpec> specs, BaseObjectId orgId) {
      for (OrgSpec spec : specs) {
         if (orgId.equals(BaseObjectId.from(spec.getSelf()))) {
            return true;
         }
      }
      return false;
   }
}
