/*
 * Checks that secured service calls are allowed or refused by the caller's security context, and
 * that each call is counted. Each test makes fresh orgs and users through SecurityFixture,
 * switches the context on the shared security manager, and calls the right, task, job or
 * operations beans. It then expects either a result or a denial exception. Per-method diagnostics
 * counters are read back by parsing the diagnostics logger's text. The beans are fetched once in
 * start and shared by every test, and restore puts the system context back after each test.
 */
package com.vmware.ssdc.backendbase.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.ssdc.backendbase.SecurityFixture;
import com.vmware.ssdc.backendbase.interfaces.AclItemInfo;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IJob;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.interfaces.JobManagerInterface;
import com.vmware.ssdc.backendbase.interfaces.ObjectType;
import com.vmware.ssdc.backendbase.interfaces.SecurityContext;
import com.vmware.ssdc.backendbase.security.AclManager;
import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.ssdc.backendbase.security.OperationSet;
import com.vmware.ssdc.backendbase.security.OrganizationOperationsFilterData;
import com.vmware.ssdc.backendbase.security.SecurityContextHolder;
import com.vmware.ssdc.backendbase.security.VcdVmServiceOfferingInstanceOperationsFilterData;
import com.vmware.ssdc.backendbase.services.OperationsManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.TaskFilterParams;
import com.vmware.vcloud.api.presentation.entity.security.NotAuthenticatedException;
import com.vmware.vcloud.api.presentation.entity.security.OperationDeniedException;
import com.vmware.vcloud.api.presentation.service.RightService;
import com.vmware.vcloud.api.presentation.service.TaskService;
import com.vmware.vcloud.common.diagnostics.ComponentType;
import com.vmware.vcloud.common.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.TaskOperation;

/**
 * The authorization and diagnostics advice around the @Secure service methods, and the per-object
 * operation filters the operations manager picks.
 */
public class AuthorizationTest {

   /**
    * Static beans are set only in start, so a test that runs before it would hit null fields.
    */
   private static ISecurityManager securityManager;
   private static RightService rightService;
   private static OperationsManager operationsManager;
   private static TaskService taskService;
   private static AclManager aclManager;
   private static JobManagerInterface jobManager;

   @BeforeClass
   public static void start() throws Exception {
      // Each lookup calls TestProgram.start() again and takes a named bean from the result; a cast
      // fails with ClassCastException if a bean has another type.
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      rightService = (RightService) TestProgram.start().getBean("rightService");
      operationsManager = (OperationsManager) TestProgram.start().getBean("operationsManager");
      taskService = (TaskService) TestProgram.start().getBean("taskService");
      aclManager = (AclManager) TestProgram.start().getBean("aclManager");
      jobManager = (JobManagerInterface) TestProgram.start().getBean("jobManager");
   }

   @After
   public void restore() {
      // Tests end under a vApp user, an anonymous caller or a hand-built context, so without this
      // reset the next test would start with whatever context the last one left.
      securityManager.setSystemSecurityContext();
   }

   /**
    * Finds the first "name=digits" match in the logger's toString text and parses the digits, or
    * returns 0 when there is none. For example, with text "totalInvocations=5, totalFailed=2", the
    * name "totalFailed" gives 2. The name goes into the regex as is, so regex characters in it
    * would change the match.
    */
   private static long counter(String method, String name) {
      String text = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.PRESENTATION_API_METHODS, method).toString();
      Matcher matcher = Pattern.compile(name + "=(\\d+)").matcher(text);
      return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
   }

   @Test
   public void secureMethodsAreAuthorizedAndCounted() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser admin = SecurityFixture.createUser(securityManager, org, "admin", SecurityFixture.ORG_ADMIN_ROLE_ID);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);
      String method = "RightService.clearUnusedRights";
      // Counters keep growing for the life of the logger, so the test takes baselines first and
      // later checks deltas rather than absolute values.
      long invocations = counter(method, "totalInvocations");
      long failed = counter(method, "totalFailed");

      // an org user without the system admin operation is refused, and the call counts as failed
      securityManager.initSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      try {
         rightService.clearUnusedRights();
         // fail throws AssertionError, which the OperationDeniedException catch below does not
         // swallow, so an allowed call makes the test fail.
         fail("a user without SYS_ADMIN_ONLY ran it");
      } catch (OperationDeniedException expected) {
      }
      // A refused call still counts as one invocation and one failure, and currentInvocations back
      // at 0 shows no call was left open.
      assertEquals(invocations + 1, counter(method, "totalInvocations"));
      assertEquals(failed + 1, counter(method, "totalFailed"));
      assertEquals(0, counter(method, "currentInvocations"));

      // operations checked on the entity parameter: an org admin may view the role's rights
      EntityRef roleRef = new EntityRef(SecurityFixture.VAPP_USER_ROLE_ID.toString(), "com.vmware.vcloud.entity.role", null);
      // The same role reference is read twice: the org admin gets a non-empty rights list, and the
      // vApp user is refused.
      securityManager.initSecurityContext(admin.getMemberId(), org.getOrganizationId(), false);
      assertFalse(rightService.getRoleRights(roleRef).isEmpty());
      securityManager.initSecurityContext(user.getMemberId(), org.getOrganizationId(), false);
      try {
         rightService.getRoleRights(roleRef);
         fail("a user without ROLE_VIEW read a role");
      } catch (OperationDeniedException expected) {
      }

      // An anonymous caller gets NotAuthenticatedException, which is a different exception from
      // the OperationDeniedException thrown for a known user who lacks an operation.
      securityManager.setAnonymousContext();
      try {
         rightService.getAllRights();
         fail("an anonymous caller was let in");
      } catch (NotAuthenticatedException expected) {
      }

      // the system user passes every check
      securityManager.setSystemSecurityContext();
      // Nothing is caught here, so any exception from the system user's call fails the test.
      rightService.clearUnusedRights();
   }

   @Test
   public void operationsManagerFiltersByObject() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser user = SecurityFixture.createUser(securityManager, org, "user", SecurityFixture.VAPP_USER_ROLE_ID);
      // The system user is placed in the new org's context, so the operation sets below reflect
      // the state of each object rather than a lack of rights.
      securityManager.initSecurityContext(Constants.SYS_USER_ID, org.getOrganizationId(), true);

      // The fresh org offers deactivate but not activate, and it offers no LDAP group import.
      OperationSet orgOps = operationsManager.getOperationsForEntity(securityManager.getOrgEntityRef(org.getOrganizationId()));
      assertTrue(orgOps.isOperationAllowed(Operation.ORGANIZATION_DEACTIVATE));
      assertFalse(orgOps.isOperationAllowed(Operation.ORGANIZATION_ACTIVATE));
      assertFalse(orgOps.isOperationAllowed(Operation.GROUP_IMPORT_LDAP));

      // The newly made user can be disabled but not enabled or unlocked, which matches a user that
      // is enabled and not locked.
      OperationSet userOps = operationsManager.getOperationsForEntity(
            new EntityRef(user.getOrganizationMemberId().toString(), "com.vmware.vcloud.entity.user", null));
      assertTrue(userOps.isOperationAllowed(Operation.USER_DISABLE));
      assertFalse(userOps.isOperationAllowed(Operation.USER_ENABLE));
      assertFalse(userOps.isOperationAllowed(Operation.USER_UNLOCK));

      OperationSet adminRoleOps = operationsManager.getOperationsForEntity(
            new EntityRef(Constants.ADMIN_ROLE_ID.toString(), "com.vmware.vcloud.entity.role", null));
      // The test compares the whole set, so any extra operation on the admin role fails it, not
      // just a missing one.
      assertEquals(new HashSet<Operation>(Arrays.asList(Operation.ROLE_SIMPLE_VIEW, Operation.ROLE_VIEW)),
            adminRoleOps.getOperations());
   }

   @Test
   public void orgWithoutSamlLosesTheSamlImports() {
      // a caller whose own org allows every import looks at an org with LDAP but without SAML
      SecurityContext context = new SecurityContext();
      // The context is built by hand and installed straight into SecurityContextHolder, without
      // the security manager. It holds every Operation value, so anything missing afterwards was
      // removed by the org's filter data.
      context.setUserId(Constants.SYS_USER_ID);
      context.setOrganizationId(Constants.SYS_ORG_ID);
      context.setOperations(Arrays.asList(Operation.values()));
      SecurityContextHolder.setSecurityContext(context);
      // The filter data describes an enabled org with LDAP on and SAML off, and
      // getOperationsForData narrows the caller's operations to fit those flags.
      OrganizationOperationsFilterData data = new OrganizationOperationsFilterData();
      data.setEnabled(true);
      data.setLdapEnabled(true);
      data.setSamlEnabled(false);
      data.setOrgId(Constants.SYS_ORG_ID);
      OperationSet operations = operationsManager.getOperationsForData(data);
      // Only the SAML import operations drop out; the LDAP group import and the generic group
      // import stay.
      assertFalse(operations.isOperationAllowed(Operation.GROUP_IMPORT_SAML));
      assertFalse(operations.isOperationAllowed(Operation.USER_IMPORT_SAML));
      assertTrue(operations.isOperationAllowed(Operation.GROUP_IMPORT_LDAP));
      assertTrue(operations.isOperationAllowed(Operation.GROUP_IMPORT));
   }

   @Test
   public void tasksReachTheirOrgAndTheTargetsAcl() {
      IOrganization orgA = SecurityFixture.createOrg(securityManager);
      // A second org gives a user outside orgA for the isolation checks.
      IOrganization orgB = SecurityFixture.createOrg(securityManager);
      IOrganizationUser alice = SecurityFixture.createUser(securityManager, orgA, "alice", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser admin = SecurityFixture.createUser(securityManager, orgA, "admin", SecurityFixture.ORG_ADMIN_ROLE_ID);
      IOrganizationUser reader = SecurityFixture.createUser(securityManager, orgA, "reader", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser owner = SecurityFixture.createUser(securityManager, orgA, "owner", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser olga = SecurityFixture.createUser(securityManager, orgB, "olga", SecurityFixture.VAPP_USER_ROLE_ID);
      BaseObjectId vappId = BaseObjectId.generate();
      // The vApp's ACL gives the reader the sharing Read role and the owner Full Control; alice
      // and admin have no entry.
      aclManager.updateAcl(ObjectType.VAPP, vappId, Arrays.asList(
            new AclItemInfo(ObjectType.VAPP, vappId, reader.getOrganizationMemberId(), Constants.SHARING_READ_ROLE_ID),
            new AclItemInfo(ObjectType.VAPP, vappId, owner.getOrganizationMemberId(), Constants.SHARING_FULL_ROLE_ID)));
      // The job is created while alice is the caller, with the vApp as its target; the task
      // reference reuses the job's ID.
      securityManager.initSecurityContext(alice.getMemberId(), orgA.getOrganizationId(), false);
      IJob job = jobManager.createJob(TaskOperation.VAPP_DEPLOY, new EntityRef(vappId.getId(), ObjectType.VAPP.getEntityType(), "vapp"));
      EntityRef taskRef = new EntityRef(job.getID().getId(), ObjectType.TASK.getEntityType(), null);
      TaskFilterParams orgTasks = new TaskFilterParams();
      // The filter limits task listing to orgA.
      orgTasks.setOrgRef(securityManager.getOrgEntityRef(orgA.getOrganizationId()));

      // Olga belongs to orgB, so both reading the task and listing orgA's tasks are refused.
      securityManager.initSecurityContext(olga.getMemberId(), orgB.getOrganizationId(), false);
      try {
         taskService.getTaskSpec(taskRef);
         fail("a user of another org read the task");
      } catch (OperationDeniedException expected) {
      }
      try {
         taskService.getTasks(orgTasks);
         fail("a user of another org listed the org's tasks");
      } catch (OperationDeniedException expected) {
      }

      // alice, who created the task, and the org admin can both cancel it. get(0) is the task
      // itself because orgA is fresh and holds no other task.
      for (IOrganizationUser user : Arrays.asList(alice, admin)) {
         securityManager.initSecurityContext(user.getMemberId(), orgA.getOrganizationId(), false);
         assertTrue(taskService.getTaskSpec(taskRef).getAllowedOperations().contains("task-cancel"));
         assertEquals(taskRef.getId(), taskService.getTasks(orgTasks).get(0).getEntityRef().getId());
      }
      // The vApp ID makes the system admin's name unique across runs against the same database.
      IOrganizationUser sysAdmin = SecurityFixture.createUser(securityManager, securityManager.findOrg(Constants.SYS_ORG_ID),
            "sysadmin-" + vappId.getId(), Constants.ADMIN_ROLE_ID);
      securityManager.initSecurityContext(sysAdmin.getMemberId(), Constants.SYS_ORG_ID, true);
      assertTrue(taskService.getTaskSpec(taskRef).getAllowedOperations().contains("task-cancel"));
      // The system admin in the system org sees exactly the one orgA task.
      assertEquals(1, taskService.getTasks(orgTasks).size());

      // The ACL roles decide cancel: the reader with Read cannot cancel, and the owner with Full
      // Control can.
      securityManager.initSecurityContext(reader.getMemberId(), orgA.getOrganizationId(), false);
      assertFalse(taskService.getTaskSpec(taskRef).getAllowedOperations().contains("task-cancel"));
      securityManager.initSecurityContext(owner.getMemberId(), orgA.getOrganizationId(), false);
      assertTrue(taskService.getTaskSpec(taskRef).getAllowedOperations().contains("task-cancel"));
   }

   @Test
   public void vmServiceOfferingInstancesReachTheirOwnerOnly() {
      IOrganization org = SecurityFixture.createOrg(securityManager);
      IOrganizationUser alice = SecurityFixture.createUser(securityManager, org, "alice", SecurityFixture.VAPP_USER_ROLE_ID);
      IOrganizationUser bob = SecurityFixture.createUser(securityManager, org, "bob", SecurityFixture.VAPP_USER_ROLE_ID);
      securityManager.initSecurityContext(alice.getMemberId(), org.getOrganizationId(), false);
      // The filter data names alice as owner in the org, and getAuthorizedForData judges it
      // against whoever is the current caller.
      VcdVmServiceOfferingInstanceOperationsFilterData instance = new VcdVmServiceOfferingInstanceOperationsFilterData();
      instance.setOwnerId(alice.getMemberId());
      instance.setOrgId(org.getOrganizationId());
      assertTrue(operationsManager.getAuthorizedForData(instance).isOperationAllowed(Operation.VCD_SERVICE_OFFERING_INSTANCE_EDIT));

      securityManager.initSecurityContext(bob.getMemberId(), org.getOrganizationId(), false);
      // bob is in the same org with the same role, yet no operation is allowed, so access depends
      // on being the owner.
      assertFalse(operationsManager.getAuthorizedForData(instance).areAnyOperationsAllowed());
   }
}
