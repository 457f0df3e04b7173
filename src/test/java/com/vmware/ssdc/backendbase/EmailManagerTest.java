/*
 * Starts the program, fetches the security and email managers, and runs a GreenMail SMTP server on
 * a free loopback port that every test points its mail settings at. Mailboxes are purged before
 * each test and between the steps of a test, so received(n) counts only the mail of the current
 * step. Orgs and users get random names, so tests can share one database. The tests cover direct
 * sends with their host and recipient checks, per-organization settings with their default flags,
 * sends to users and groups, and alerts, including alerts sent from the cached system-organization
 * settings while the database fails.
 */
package com.vmware.ssdc.backendbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vmware.ssdc.backendbase.failover.SystemOrgCachedDataRefreshJob;
import com.vmware.ssdc.backendbase.interfaces.Constants;
import com.vmware.ssdc.backendbase.interfaces.IEmailManager;
import com.vmware.ssdc.backendbase.interfaces.IOrganization;
import com.vmware.ssdc.backendbase.interfaces.IOrganizationUser;
import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.Url;
import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;
import com.vmware.vcloud.api.presentation.entity.org.OrgSpec;
import com.vmware.vcloud.api.presentation.entity.org.UserGroup;
import com.vmware.vcloud.api.presentation.entity.org.UserSpec;
import com.vmware.vcloud.api.presentation.entity.system.SmtpServerSpec;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.User;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Mail through the EmailManager the start creates, to a GreenMail SMTP server on loopback.
 */
public class EmailManagerTest {

   private static ISecurityManager securityManager;
   private static IEmailManager emailManager;
   private static GreenMail smtp;

   @BeforeClass
   public static void start() throws Exception {
      securityManager = (ISecurityManager) TestProgram.start().getBean("securityManager");
      emailManager = (IEmailManager) TestProgram.start().getBean("emailManager");
      // Port 0 with dynamicPort lets GreenMail choose a free port, which port() reads back after
      // the start.
      smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
      smtp.start();
   }

   @AfterClass
   public static void stop() {
      // Null when start failed before the server was built, hence the check.
      if (smtp != null) {
         smtp.stop();
      }
   }

   @Before
   public void clearMail() throws Exception {
      // The server is shared by the whole class, so mail left over from one test would otherwise
      // count in the next.
      smtp.purgeEmailFromAllMailboxes();
   }

   private static int port() {
      return smtp.getSmtp().getPort();
   }

   private static MimeMessage[] received(int count) {
      // Waits up to ten seconds for count messages; getReceivedMessages then returns every message
      // held, which may be more than count.
      assertTrue("no mail arrived", smtp.waitForIncomingEmail(10000, count));
      return smtp.getReceivedMessages();
   }

   /**
    * Gathers the TO addresses of all messages into a sorted set, so repeats collapse and arrival
    * order does not matter.
    */
   private static Set<String> recipients(MimeMessage[] messages) throws Exception {
      Set<String> result = new TreeSet<String>();
      for (MimeMessage message : messages) {
         for (Address address : message.getRecipients(Message.RecipientType.TO)) {
            result.add(address.toString());
         }
      }
      return result;
   }

   /**
    * Builds settings that use neither the default server nor the default sender and point at the
    * local server without authentication; to becomes the alert list and toAllAdmins sets the flag
    * for alerting every administrator.
    */
   private static EmailSettings settings(String to, boolean toAllAdmins) {
      EmailSettings settings = new EmailSettings();
      settings.setDefaultSmtpServer(false);
      settings.setDefaultOrgEmail(false);
      SmtpServerSpec server = new SmtpServerSpec();
      Url url = new Url();
      url.setHost("127.0.0.1");
      url.setPort(port());
      server.setUrl(url);
      server.setUseAuthentication(false);
      settings.setSmtpServer(server);
      settings.setAlertEmailToAllAdmins(toAllAdmins);
      settings.setAlertEmailTo(to);
      settings.setSenderEmailAddress("cloud@example.test");
      settings.setDefaultEmailSubjectPrefix("[Cloud]");
      return settings;
   }

   private static IOrganization createOrg() {
      OrgSpec spec = new OrgSpec();
      spec.setName("mail-" + UUID.randomUUID().toString().substring(0, 8));
      // Creating the org needs the system context; the finally clears it again, so the caller's
      // thread is left with no context.
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.CreateOrganization(spec);
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   private static IOrganizationUser createUser(BaseObjectId orgId, String email, int roleNumber) {
      UserSpec spec = new UserSpec();
      spec.setName("u" + UUID.randomUUID().toString().substring(0, 8));
      spec.setEmail(email);
      spec.setEnabled(true);
      // roleNumber picks the role: the group test relies on the user made with 102 being an
      // organization administrator and the one made with 105 not.
      spec.setRoleEntityRef(new EntityRef(BaseObjectId.from(roleNumber, "role").toString(),
            "com.vmware.vcloud.entity.role", ""));
      securityManager.setSystemSecurityContext();
      try {
         return securityManager.createUser(orgId, spec, "Passw0rd!");
      } finally {
         securityManager.clearSecurityContext();
      }
   }

   @Test
   public void sendEmailThroughSmtpServer() throws Exception {
      // The bean from the context must be the very object that EmailManager.getInstance returns.
      assertSame(emailManager, EmailManager.getInstance());
      // The recipient text has spaces around it and a comma between two addresses; the wait for
      // two messages with exactly those two recipients shows it is split and trimmed.
      emailManager.SendEmail("127.0.0.1", port(), " a@example.test,b@example.test ", "Hello", "Body text",
            "cloud@example.test", true, "[Cloud]", false, "", "", EnumEmailerExceptionHandling.ThrowAllExceptions);
      MimeMessage[] messages = received(2);
      // The subject is the prefix, a space, then the given subject.
      assertEquals("[Cloud] Hello", messages[0].getSubject());
      assertEquals("cloud@example.test", messages[0].getFrom()[0].toString());
      assertTrue(((String) messages[0].getContent()).contains("Body text"));
      assertEquals(new TreeSet<String>(Arrays.asList("a@example.test", "b@example.test")), recipients(messages));
   }

   @Test
   public void blankHostOrRecipientIsRefused() throws Exception {
      try {
         // A host of only spaces counts as blank and, with ThrowAllExceptions, fails as
         // EMAIL_NO_SMTP_SERVER.
         emailManager.SendEmail(" ", port(), "a@example.test", "s", "b", "", true, "", false, "", "",
               EnumEmailerExceptionHandling.ThrowAllExceptions);
         fail("a blank SMTP host was accepted");
      } catch (BadRequestException expected) {
         assertEquals(MessageId.EMAIL_NO_SMTP_SERVER, expected.getMessageId());
      }
      // ignored: nothing thrown, nothing sent
      emailManager.SendEmail("", port(), "a@example.test", "s", "b", "", true, "", false, "", "",
            EnumEmailerExceptionHandling.IgnoreAllExceptions);
      try {
         // An empty recipient fails validation with an LMException; only the exception type is
         // checked.
         securityManager.ValidateSmtpSettings("", "127.0.0.1", port(), false, "", "", "", "", "s", "b");
         fail("a blank recipient was accepted");
      } catch (LMException expected) {
      }
      // a server that does not answer: the failure comes back as EMAIL_SEND_ERROR
      try {
         // With ThrowAllExceptions, the connection failure comes back wrapped in a
         // BadRequestException, not as the mail library's own exception.
         emailManager.SendEmail("127.0.0.1", 1, "a@example.test", "s", "b", "", true, "", false, "", "",
               EnumEmailerExceptionHandling.ThrowAllExceptions);
         fail("a send to a closed port succeeded");
      } catch (BadRequestException expected) {
         assertEquals(MessageId.EMAIL_SEND_ERROR, expected.getMessageId());
      }
      // None of the refused or failing sends reached the server.
      assertEquals(0, smtp.getReceivedMessages().length);
   }

   @Test
   public void validateSmtpSettingsSendsTestMail() throws Exception {
      securityManager.ValidateSmtpSettings("admin@example.test", "127.0.0.1", port(), false, "", "", "[Test]",
            "cloud@example.test", "SMTP check", "It works");
      // Validation sends a real message, with the prefix before the subject and the first argument
      // as the recipient.
      MimeMessage[] messages = received(1);
      assertEquals("[Test] SMTP check", messages[0].getSubject());
      assertEquals("admin@example.test", messages[0].getAllRecipients()[0].toString());
   }

   @Test
   public void orgEmailSettingsAreUpdatedAndRead() {
      IOrganization org = createOrg();
      EmailSettings update = settings("ops@example.test", false);
      // Authentication and credentials are switched on, so reading them back shows they are stored
      // and returned.
      update.getSmtpServer().setUseAuthentication(true);
      update.getSmtpServer().setUserName("mailer");
      update.getSmtpServer().setPassword("s3cret");
      emailManager.updateEmailSettings(org.getOrganizationId(), update);

      EmailSettings read = emailManager.getEmailSettings(org.getOrganizationId());
      // With both default flags off, every field written comes back unchanged.
      assertFalse(read.getDefaultSmtpServer());
      assertEquals("127.0.0.1", read.getSmtpServer().getUrl().getHost());
      assertEquals(port(), read.getSmtpServer().getUrl().getPort());
      assertTrue(read.getSmtpServer().isUseAuthentication());
      assertEquals("mailer", read.getSmtpServer().getUserName());
      assertEquals("s3cret", read.getSmtpServer().getPassword());
      assertEquals("ops@example.test", read.getAlertEmailTo());
      assertEquals("cloud@example.test", read.getSenderEmailAddress());
      assertEquals("[Cloud]", read.getDefaultEmailSubjectPrefix());

      // back to the defaults: only the flags are written, and the system org's settings are read
      EmailSettings defaults = settings("other@example.test", true);
      // defaults carries its own alert list and flag, so the equality checks below can tell the
      // org's values from the system org's.
      defaults.setDefaultSmtpServer(true);
      defaults.setDefaultOrgEmail(true);
      emailManager.updateEmailSettings(org.getOrganizationId(), defaults);
      read = emailManager.getEmailSettings(org.getOrganizationId());
      assertTrue(read.getDefaultSmtpServer());
      assertTrue(read.getDefaultOrgEmail());
      EmailSettings system = emailManager.getEmailSettings(Constants.SYS_ORG_ID);
      assertEquals(system.getAlertEmailTo(), read.getAlertEmailTo());
      assertEquals(system.getSmtpServer().getUrl().getHost(), read.getSmtpServer().getUrl().getHost());
   }

   @Test
   public void sendToUsersGroupAndOneUser() throws Exception {
      IOrganization org = createOrg();
      BaseObjectId orgId = org.getOrganizationId();
      // An empty alert list, since these sends address users and groups, not the alert list.
      emailManager.updateEmailSettings(orgId, settings("", false));
      // The mixed-case address is expected back in lower case in the recipient set below.
      IOrganizationUser admin = createUser(orgId, "Admin@Example.test", 102);
      IOrganizationUser user = createUser(orgId, "user@example.test", 105);

      List<User> users = new ArrayList<User>();
      users.add(securityManager.findUserById(admin.getMemberId()));
      users.add(securityManager.findUserById(user.getMemberId()));
      // The admin is listed twice, so three entries name two distinct addresses; the set
      // comparison below does not care whether a repeated copy arrived.
      users.add(securityManager.findUserById(admin.getMemberId()));
      emailManager.SendEmailToUsers(orgId, users, "To users", "b", EnumEmailerExceptionHandling.ThrowAllExceptions);
      MimeMessage[] messages = received(2);
      assertEquals("[Cloud] To users", messages[0].getSubject());
      assertEquals(new TreeSet<String>(Arrays.asList("admin@example.test", "user@example.test")), recipients(messages));

      smtp.purgeEmailFromAllMailboxes();
      // Only the user made as administrator is expected for OrgAdministrators, while Everyone
      // reaches both users.
      emailManager.SendEmailToUserGroup(orgId, UserGroup.OrgAdministrators, "To admins", "b",
            EnumEmailerExceptionHandling.ThrowAllExceptions);
      assertEquals(new TreeSet<String>(Arrays.asList("admin@example.test")), recipients(received(1)));

      smtp.purgeEmailFromAllMailboxes();
      emailManager.SendEmailToUserGroup(orgId, UserGroup.Everyone, "To all", "b",
            EnumEmailerExceptionHandling.ThrowAllExceptions);
      assertEquals(new TreeSet<String>(Arrays.asList("admin@example.test", "user@example.test")),
            recipients(received(2)));

      smtp.purgeEmailFromAllMailboxes();
      emailManager.sendEmailToUser(user.getOrganizationMemberId(), "To one", "b", false,
            EnumEmailerExceptionHandling.ThrowAllExceptions);
      assertEquals(new TreeSet<String>(Arrays.asList("user@example.test")), recipients(received(1)));

      // A user with an empty address makes the send fail with EMAIL_BLANK_ADDRESS even under
      // IgnoreAllExceptions, so that handling mode does not hide this case.
      IOrganizationUser noMail = createUser(orgId, "", 105);
      try {
         emailManager.sendEmailToUser(noMail.getOrganizationMemberId(), "s", "b", false,
               EnumEmailerExceptionHandling.IgnoreAllExceptions);
         fail("a user without an address was mailed");
      } catch (BadRequestException expected) {
         assertEquals(MessageId.EMAIL_BLANK_ADDRESS, expected.getMessageId());
      }
   }

   @Test
   public void alertsGoToTheAlertListOrFromTheSystemOrgCache() throws Exception {
      IOrganization org = createOrg();
      emailManager.updateEmailSettings(org.getOrganizationId(), settings("alerts@example.test", false));
      // Alerts go to the org's own alert list with its prefix, because its settings use no
      // defaults.
      emailManager.SendEmailAlerts(org.getOrganizationId(), "Alert", "b");
      MimeMessage[] messages = received(1);
      assertEquals("[Cloud] Alert", messages[0].getSubject());
      assertEquals("alerts@example.test", messages[0].getAllRecipients()[0].toString());

      // the system org's settings as last cached; the database then fails for this thread
      EmailSettings saved = emailManager.getEmailSettings(Constants.SYS_ORG_ID);
      // Changed before the refresh so the cache takes up the new alert list; saved holds the
      // original for the finally.
      emailManager.updateEmailSettings(Constants.SYS_ORG_ID, settings("sysalerts@example.test", false));
      SystemOrgCachedDataRefreshJob refreshJob =
            (SystemOrgCachedDataRefreshJob) TestProgram.start().getBean("systemOrgCachedDataRefreshJob");
      try {
         // Loads the current system-org settings into the cache that alerts fall back on.
         refreshJob.refreshData();
         smtp.purgeEmailFromAllMailboxes();
         Conversation conversation = ConversationFactory.getConversation();
         // A fresh conversation and transaction for this thread, into which the failing query
         // below is run.
         conversation.restart();
         conversation.beginTransaction();
         try {
            try {
               // The HQL compares a name with a number and must throw, leaving this thread's
               // transaction failed for the sends that follow.
               conversation.createQuery("from Organization o where o.name = 1").list();
               fail("the failing query passed");
            } catch (RuntimeException expected) {
            }
            // Sent while the thread's database access fails, so the address can only come from the
            // cached settings.
            emailManager.SendEmailAlerts(Constants.SYS_ORG_ID, "Cached alert", "b");
            // other organizations have no cached data
            emailManager.SendEmailAlerts(org.getOrganizationId(), "Not sent", "b");
         } finally {
            conversation.rollBackTransactionIfActive();
         }
         // One message is expected: the cached system-org alert, sent to the alert list set just
         // before the refresh.
         messages = received(1);
         assertEquals("[Cloud] Cached alert", messages[0].getSubject());
         assertEquals("sysalerts@example.test", messages[0].getAllRecipients()[0].toString());
         // Gives a late second message time to arrive before checking that the other org's alert
         // was not sent.
         Thread.sleep(200);
         assertEquals(1, smtp.getReceivedMessages().length);
      } finally {
         // Restores the system org's original settings and caches them again, so later tests see
         // them.
         emailManager.updateEmailSettings(Constants.SYS_ORG_ID, saved);
         refreshJob.refreshData();
      }
   }
}
