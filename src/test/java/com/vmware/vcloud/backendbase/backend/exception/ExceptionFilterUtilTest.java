/*
 * Checks how ExceptionFilterUtil turns exceptions into message text and HTTP codes, depending on
 * whether the viewer counts as an administrator. Internal failures show their detail only to
 * administrators; other users get a fixed contact-your-administrator text, and both forms start
 * with the request id in brackets. Exceptions meant for users pass through with their own text and
 * code, without the request id prefix.
 */
package com.vmware.vcloud.backendbase.backend.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.vmware.ssdc.backendbase.interfaces.ISecurityManager;
import com.vmware.ssdc.backendbase.start.TestProgram;
import com.vmware.ssdc.util.LMException;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.service.BadRequestException;
import com.vmware.vcloud.api.presentation.service.MessageId;
import com.vmware.vcloud.api.presentation.service.ResourceNotFoundException;
import com.vmware.vcloud.logging.RequestIdManager;

/**
 * Error text and HTTP codes as administrators and other users get them, with the request id.
 */
public class ExceptionFilterUtilTest {

   private static final String CONTACT_ADMIN = "Some details of this error are not shown. Contact your administrator.";

   private static ApplicationContext context;

   @BeforeClass
   public static void start() throws Exception {
      context = TestProgram.start();
   }

   @Test
   public void adminsSeeInternalDetailUsersTheContactAdminText() {
      ISecurityManager securityManager = context.getBean("securityManager", ISecurityManager.class);
      // Sets the request id that the filtered messages put in square brackets at the start.
      context.getBean("requestIdManager", RequestIdManager.class).setRequestId("req-1");
      securityManager.setSystemSecurityContext();
      try {
         // An IllegalStateException wrapped in LMException is an internal error, so it maps to 500
         // whether or not the viewer is an administrator.
         LMException internal = LMException.wrap(new IllegalStateException("db down"));
         // the session's admin status: the system administrator
         String admin = ExceptionFilterUtil.getFilteredMessage(internal, Locale.ENGLISH);
         assertTrue(admin, admin.startsWith("[ req-1 ] ") && admin.contains("db down"));
         assertEquals(500, ExceptionFilterUtil.getFilteredHttpErrorCode(internal, true));

         // The form with an explicit false treats the viewer as a non-administrator, whatever the
         // session is.
         assertEquals("[ req-1 ] " + CONTACT_ADMIN, ExceptionFilterUtil.getFilteredMessage(internal, false, Locale.ENGLISH));
         assertEquals(500, ExceptionFilterUtil.getFilteredHttpErrorCode(internal, false));
      } finally {
         securityManager.clearSecurityContext();
         // Clears the request id after the test, whether or not the checks passed.
         RequestIdManager.clearRequestId();
      }
   }

   @Test
   public void userVisibleCausesAndCodesPassThrough() {
      ResourceNotFoundException notFound = new ResourceNotFoundException(new EntityRef("id-9", "com.vmware.vcloud.entity.vm", "vm"));
      // ResourceNotFoundException is meant for users: through the wrapper, its own text comes back
      // unchanged, without the request id, and the code is 404.
      LMException wrapped = LMException.wrap(notFound);
      String user = ExceptionFilterUtil.getFilteredMessage(wrapped, false, Locale.ENGLISH);
      assertEquals(notFound.getLocalizedMessage(), user);
      assertFalse(user.contains("["));
      assertEquals(404, ExceptionFilterUtil.getFilteredHttpErrorCode(wrapped, false));

      BadRequestException bad = new BadRequestException(new IllegalArgumentException("x < 0"), MessageId.CONTACT_ADMIN);
      // BadRequestException maps to 400 even though its cause is an internal exception.
      assertEquals(400, ExceptionFilterUtil.getFilteredHttpErrorCode(bad, false));
      // its own text; the internal cause adds nothing for a user
      assertEquals(bad.getLocalizedMessage(), ExceptionFilterUtil.getFilteredMessage(bad, false, Locale.ENGLISH));
   }
}
