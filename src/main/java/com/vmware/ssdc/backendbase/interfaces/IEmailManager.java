package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.library.types.EnumEmailerExceptionHandling;
import com.vmware.vcloud.api.presentation.entity.org.EmailSettings;
import com.vmware.vcloud.api.presentation.entity.org.UserGroup;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.User;

import java.util.List;

/**
 * Method names mix capitalization (SendEmail, sendEmailToUser). Most senders take an
 * EnumEmailerExceptionHandling value that is passed on with the send.
 */
public interface IEmailManager {

   public void SendEmailAlerts(BaseObjectId orgId, String subject, String message);

   public void sendEmailToUser(BaseObjectId userId, String subject, String body, boolean isHtml, EnumEmailerExceptionHandling handling);

   void SendEmailToUserGroup(BaseObjectId orgId, UserGroup group, String subject, String message, EnumEmailerExceptionHandling handling);

   /**
    * Takes the SMTP server and authentication directly instead of an org id. It takes a subject
    * but no message body.
    */
   void SendEmail( // SMTP server settings
                   String smtpServer, int smtpPort,
                   // Message settings
                   String from, String to, String cc, String bcc,
                   // SMTP authentication settings
                   boolean useSsl, String user,
                   boolean passwordChanged, String password,
                   String subject, EnumEmailerExceptionHandling exceptionHandling);

   /**
    * The last parameter is named failOnAll but has the same type as the handling parameters above.
    */
   void SendEmailToUsers(BaseObjectId orgId, List<User> users, String subject, String message,
                         EnumEmailerExceptionHandling failOnAll);

   /**
    * Gets the email settings for this organization.
    *
    * @param orgId the organization Id
    * @return the email settings
    */
   EmailSettings getEmailSettings(BaseObjectId orgId);

   /**
    * Updates the email settings for this organization.
    *
    * @param orgId         the organization id
    * @param emailSettings the new settings
    */
   void updateEmailSettings(BaseObjectId orgId, EmailSettings emailSettings);
}
