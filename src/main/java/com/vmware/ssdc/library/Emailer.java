/*
 * A static helper that builds a new JavaMail session from per-call settings, composes a
 * MimeMessage and sends it with Transport.send. The shorter SendEmail passes null credentials and
 * so never authenticates. Every MessagingException, including address parse errors, goes through
 * one catch that either rethrows or logs a warning, depending on the handling mode.
 */
package com.vmware.ssdc.library;

import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

/**
 * Sends one mail through an SMTP server. The recipients are a comma-separated address list; the
 * body is plain text or HTML, in UTF-8. A port of 0 or less means the SMTP default, 25. With
 * IgnoreAllExceptions a failure is only logged; otherwise it is thrown.
 */
public class Emailer {

   private static final Logger logger = LoggerHelper.getLogger(Emailer.class);

   private static final int DEFAULT_PORT = 25;
   /**
    * Kept as a string because JavaMail reads its timeouts from string properties; 60000
    * milliseconds is one minute, used for connect, read and write alike.
    */
   private static final String TIMEOUT_MILLIS = "60000";

   public static void SendEmail(String host, int port, String to, String subject, String body, String from,
         boolean isTextBody, EnumEmailerExceptionHandling exceptionHandling) throws MessagingException {
      SendEmail(host, port, to, subject, body, from, isTextBody, null, null, exceptionHandling);
   }

   /**
    * Logs in to the server with the user name and password when a user name is given.
    */
   public static void SendEmail(String host, int port, String to, String subject, String body, String from,
         boolean isTextBody, String user, String password, EnumEmailerExceptionHandling exceptionHandling)
         throws MessagingException {
      try {
         // A null or empty user means no SMTP AUTH and the send without credentials below.
         boolean useAuth = StringUtils.isNotEmpty(user);
         Properties properties = new Properties();
         properties.setProperty("mail.transport.protocol", "smtp");
         // Properties rejects null values, so a null host throws NullPointerException here, and
         // the MessagingException catch does not handle it.
         properties.setProperty("mail.smtp.host", host);
         // For example, port 0 or -1 becomes "25", while 587 stays "587".
         properties.setProperty("mail.smtp.port", Integer.toString(port > 0 ? port : DEFAULT_PORT));
         properties.setProperty("mail.smtp.auth", Boolean.toString(useAuth));
         properties.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
         properties.setProperty("mail.smtp.timeout", TIMEOUT_MILLIS);
         properties.setProperty("mail.smtp.writetimeout", TIMEOUT_MILLIS);
         // getInstance, not getDefaultInstance, so every call gets its own session with exactly
         // these properties.
         Session session = Session.getInstance(properties);

         MimeMessage message = new MimeMessage(session);
         if (StringUtils.isNotEmpty(from)) {
            message.setFrom(new InternetAddress(from));
         } else {
            // When no sender is given, JavaMail derives the From address from the session and the
            // local system.
            message.setFrom();
         }
         // A strict comma-separated parse. A malformed address throws AddressException, which is a
         // MessagingException and so follows the handling mode. An empty list leaves no
         // recipients, and JavaMail rejects that when sending.
         message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
         message.setSubject(subject, "UTF-8");
         if (isTextBody) {
            message.setText(body, "UTF-8");
         } else {
            message.setContent(body, "text/html; charset=UTF-8");
         }
         message.setSentDate(new Date());

         if (useAuth) {
            // Passing the credentials to send makes the transport log in with them, matching
            // mail.smtp.auth set above.
            Transport.send(message, user, password);
         } else {
            Transport.send(message);
         }
         logger.debug("Sent email ({0}) to {1} through {2}:{3}", subject, to, host, String.valueOf(port));
      } catch (MessagingException e) {
         // Every mode other than IgnoreAllExceptions rethrows the original exception.
         if (exceptionHandling != EnumEmailerExceptionHandling.IgnoreAllExceptions) {
            throw e;
         }
         logger.warn(e, "Failed to send email ({0}) to {1} through {2}:{3}", subject, to, host, String.valueOf(port));
      }
   }
}
