/*
 * Checks audit rows end to end. Events are triggered through program paths (a failed login, a
 * posted external event), and the audit_event table is then read directly with a JdbcTemplate on
 * the program's data source. Rows are picked out by generated names, since other tests in the same
 * run share the table. The last test calls AuditEventHandler's description methods directly, with
 * no database involved.
 */
package com.vmware.vcloud.backendbase.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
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
import com.vmware.vcloud.api.presentation.entity.common.ExternalObjectEntityRef;
import com.vmware.vcloud.api.presentation.entity.system.CellSpec;
import com.vmware.vcloud.backendbase.audit.dao.AuditEventDao;
import com.vmware.vcloud.backendbase.event.ExternalEventBuilder;
import com.vmware.vcloud.common.event.Event;
import com.vmware.vcloud.common.event.builder.CellEventBuilder;
import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Events posted by the program become audit rows through the event dispatch and AuditEventHandler.
 */
public class AuditEventTest {

   private static ApplicationContext context;
   private static JdbcTemplate jdbc;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
      jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
   }

   private static List<Map<String, Object>> rows(String where, Object... args) {
      // The where text is joined into the SQL as is, so callers pass fixed text and bind their
      // values through args.
      return jdbc.queryForList("SELECT * FROM audit_event WHERE " + where, args);
   }

   @Test
   public void failedLoginIsAuditedWithItsDescription() {
      String name = "nobody-" + BaseObjectId.generate();
      ISecurityManager securityManager = context.getBean("securityManager", ISecurityManager.class);
      // A login as an unknown generated user fails and posts a login event with failure status.
      assertFalse(securityManager.sessionlessLogin(Constants.SYS_ORG_ID, name, "wrong"));

      // The event type selects login events, and the user name picks out this test's row.
      List<Map<String, Object>> rows = rows("event_type = 'com/vmware/vcloud/event/session/login' AND user_name = ?", name);
      assertEquals(1, rows.size());
      Map<String, Object> row = rows.get(0);
      assertEquals("User " + name + " failed to log in", row.get("description"));
      // The status column holds AuditEventStatus's status code.
      assertEquals(AuditEventStatus.FAILURE.getStatusCode(), row.get("status"));
      // The org id column holds the id in string form.
      assertEquals(Constants.SYS_ORG_ID.toString(), row.get("org_id"));
      assertEquals("System", row.get("org_name"));
      assertTrue(((String) row.get("details")).contains(name));
   }

   @Test
   public void externalEventsAndTheirQueries() throws Exception {
      String service = "svc-" + BaseObjectId.generate();
      EventCreationParams params = new EventCreationParams();
      params.setType("com/vmware/vcloud/event/" + service + "/thing");
      params.setSucceeded(true);
      params.setServiceName(service);
      params.setOrganization(new EntityRef(Constants.SYS_ORG_ID.toString(), "com.vmware.vcloud.entity.org", "System"));
      params.setUser(new EntityRef(Constants.SYS_USER_ID.toString(), "com.vmware.vcloud.entity.user", "system"));
      params.setOrgUser(params.getUser());
      ExternalObjectEntityRef thing = new ExternalObjectEntityRef();
      thing.setId("thing-1");
      thing.setType("thing");
      thing.setName("Thing one");
      thing.setHref("https://" + service + "/thing/1");
      params.setExternalEntity(thing);
      // The test queries right after this call, so the event must already be written as a row when
      // postExternalEvent returns.
      new ExternalEventBuilder().postExternalEvent(params);

      List<Map<String, Object>> rows = rows("service_namespace = ?", service);
      assertEquals(1, rows.size());
      // no template of the service's own: the custom event text
      assertEquals("Custom event", rows.get(0).get("description"));
      assertEquals(AuditEventStatus.SUCCESS.getStatusCode(), rows.get(0).get("status"));

      AuditEventDao dao = context.getBean("auditEventDao", AuditEventDao.class);
      // The DAO's lists of all namespaces and all hrefs include those of the new row.
      assertTrue(dao.getAllServiceNamespaces().contains(service));
      assertTrue(dao.getAllExternalHrefs().contains(thing.getHref()));

      // only rows older than the date go
      String old = BaseObjectId.generate().toString();
      // A minimal row with timestamp zero, inserted directly.
      jdbc.update("INSERT INTO audit_event (event_id, event_timestamp, event_type) VALUES (?, ?, 'old')", old, new Date(0));
      // The cutoff is later than zero but earlier than the external event's time, so only the
      // inserted row is deleted.
      dao.deleteAuditEventsOlderThanDate(new Date(86400000L));
      assertTrue(rows("event_id = ?", old).isEmpty());
      assertEquals(1, rows("service_namespace = ?", service).size());
   }

   @Test
   public void descriptionPlaceholders() {
      AuditEventHandler handler = context.getBean("auditEventHandler", AuditEventHandler.class);
      Event event = new Event("com/vmware/vcloud/event/x");
      event.setStringProperty("x", "X");
      event.setStringProperty("name", "web");
      // ${name} is replaced by the event's string property of that name.
      assertEquals("Deleted web now", handler.formatDescription("Deleted ${name} now", event));
      // A dollar sign not followed by a brace stays as plain text.
      assertEquals("cost $5 for X", handler.formatDescription("cost $5 for ${x}", event));
      assertEquals("X", handler.formatDescription("${x}", event));
      // A placeholder with no matching property stays literally in the output.
      assertEquals("a ${missing}", handler.formatDescription("a ${missing}", event));
      // no template: the type and the entity, its name quoted once
      event.setEntity(new EntityRef("web-id", "com.vmware.vcloud.entity.vm", "web-01"));
      event.setBooleanProperty("currentContext.success", true);
      // Gives the last segment of the event type, then the entity name in single quotes, then the
      // entity id in parentheses.
      assertEquals("x 'web-01' (web-id)", handler.extractDescription(event));
      CellSpec cell = new CellSpec();
      cell.setCellName("cell-1");
      // A cell failover event built by CellEventBuilder is described by a text that names the
      // cell.
      assertEquals("Failover of cell cell-1", handler.extractDescription(new CellEventBuilder()
            .eventOfType("com/vmware/vcloud/event/cell/failover").fromSource(cell).withStatus(true).build()));
   }
}
