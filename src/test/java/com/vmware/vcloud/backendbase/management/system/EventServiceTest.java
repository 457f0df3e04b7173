/*
 * Starts the backend once and, under the system security context, checks that
 * EventService.postEvent audits an external event for the system organization and its login
 * member. The posted params are expected to come back with the organization and user names filled
 * in, and exactly one audit_event row is expected for the test's own service namespace. Events
 * naming an organization or a user that does not exist must be refused with
 * ResourceNotFoundException. The security context is set before the posts and cleared in a finally
 * block, so later code in the same JVM does not inherit it.
 */
package com.vmware.vcloud.backendbase.management.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EventCreationParams;
import com.vmware.vcloud.api.presentation.service.EventService;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * A system administrator posts an external event for an organization user.
 */
public class EventServiceTest {

   private static ApplicationContext context;
   private static EventService eventService;
   private static ISecurityManager securityManager;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      eventService = context.getBean("eventService", EventService.class);
      securityManager = context.getBean("securityManager", ISecurityManager.class);
   }

   /**
    * Builds a successful event whose type embeds the service name: service "ext-1" gives type
    * "com/vmware/vcloud/event/ext-1/done". The entity gets a fresh id and the name "vm-1", which
    * the audit row check reads back as entity_name.
    */
   private static EventCreationParams params(String service, BaseObjectId orgId, BaseObjectId orgMemberId) {
      EventCreationParams params = new EventCreationParams();
      params.setType("com/vmware/vcloud/event/" + service + "/done");
      params.setSucceeded(true);
      params.setServiceName(service);
      params.setOrganization(new EntityRef(orgId.toString(), "com.vmware.vcloud.entity.org", null));
      params.setOrgUser(new EntityRef(orgMemberId.toString(), "com.vmware.vcloud.entity.user", null));
      params.setEntity(new EntityRef(BaseObjectId.generate().toString(), "com.vmware.vcloud.entity.vm", "vm-1"));
      return params;
   }

   @Test
   public void postedEventIsAuditedWithStoredNamesAndUnknownRefsAreRefused() {
      // A fresh namespace per run means the audit_event query counts only this run's rows, so the
      // expected count of 1 holds on a reused database.
      String service = "ext-" + BaseObjectId.generate();
      securityManager.setSystemSecurityContext();
      try {
         // The member id of the system login is posted as the org user; the audit row is then
         // expected to hold SYS_USER_ID, not necessarily this member id.
         BaseObjectId memberId = securityManager.getSecurityContext().getLoginMemberId();
         EventCreationParams params = params(service, Constants.SYS_ORG_ID, memberId);
         eventService.postEvent(params);
         // postEvent is expected to write the stored names back into the same params object passed
         // in.
         assertEquals("System", params.getOrganization().getName());
         assertEquals("system", params.getUser().getName());

         List<Map<String, Object>> rows = new JdbcTemplate(context.getBean("dataSource", DataSource.class))
               .queryForList("SELECT * FROM audit_event WHERE service_namespace = ?", service);
         assertEquals(1, rows.size());
         assertEquals(Constants.SYS_USER_ID.toString(), rows.get(0).get("user_id"));
         assertEquals("vm-1", rows.get(0).get("entity_name"));

         try {
            // A generated id matches no stored organization, so the post must throw before
            // anything is audited.
            eventService.postEvent(params(service, BaseObjectId.generate(), memberId));
            fail("unknown org");
         } catch (ResourceNotFoundException expected) {
         }
         try {
            eventService.postEvent(params(service, Constants.SYS_ORG_ID, BaseObjectId.generate()));
            fail("unknown user");
         } catch (ResourceNotFoundException expected) {
         }
      } finally {
         // Runs even when an assertion fails, so the system context never leaks out of this test.
         securityManager.clearSecurityContext();
      }
   }
}
