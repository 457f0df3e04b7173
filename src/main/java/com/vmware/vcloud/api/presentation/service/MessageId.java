/*
 * PresentationException turns a constant and its argument array into text: {0} takes the first
 * argument, {1} the second, and a placeholder with no argument is printed as written.
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * Identifies a user-facing error message. The constant's name is the key of its text in the
 * localized message bundle; getMessage gives the English text, a java.text.MessageFormat
 * pattern over the message arguments.
 */
public enum MessageId {
   /**
    * With the argument Admin the text reads A right named "Admin" already exists. MessageFormat
    * takes a lone apostrophe as a quote mark and drops it, so any apostrophe in a pattern must be
    * doubled.
    */
   CANNOT_ADD_RIGHT_ALREADY_EXISTS_WITH_SAME_NAME("A right named \"{0}\" already exists."),
   CANNOT_DELETE_IN_USE_ROLE("The role cannot be deleted because it is in use."),
   CANNOT_DELETE_READONLY_RIGHT("The right \"{0}\" is read-only and cannot be deleted."),
   CANNOT_DELETE_RIGHT_ASSOCIATED_WITH_ROLE_OR_ACL_RULE(
         "The right \"{0}\" cannot be deleted because a role or an access rule uses it."),
   CANNOT_RETRIEVE_CELL_THUMBPRINT("The SSL thumbprint of the cell could not be retrieved."),
   CANNOT_UPDATE_NONEXISTENT_RIGHT("The right \"{0}\" does not exist and cannot be updated."),
   CANNOT_UPDATE_READONLY_RIGHT("The right \"{0}\" is read-only and cannot be updated."),
   CONTACT_ADMIN("An internal error occurred. Contact your administrator."),
   EMAIL_BLANK_ADDRESS("The email address must not be blank."),
   EMAIL_NO_SMTP_SERVER("No SMTP server is configured."),
   EMAIL_SEND_ERROR("The email could not be sent."),
   /**
    * ReferenceNotFoundException and ResourceNotFoundException both use this with an EntityRef as
    * {0}, which MessageFormat prints through its toString.
    */
   ENTITY_DOES_NOT_EXIST("The entity {0} does not exist."),
   ENTITY_IS_BUSY("The entity {0} is busy completing another operation."),
   EVENT_DISPATCH_ERROR("The event {0} could not be dispatched."),
   GENERIC_INTERNAL_ERROR("An internal server error occurred."),
   INTERRUPTED("The operation was interrupted."),
   /**
    * The number,# format prints digits without grouping, so the arguments 1500 and 255 give The
    * key is 1500 characters long; at most 255 are allowed, followed by the key itself as {2}.
    */
   INVALID_BUNDLE_KEY_LENGTH("The key is {0,number,#} characters long; at most {1,number,#} are allowed: {2}"),
   INVALID_BUNDLE_VALUE_LENGTH("The value is {0,number,#} characters long; at most {1,number,#} are allowed: {2}"),
   INVALID_OWNER_TASK("A task cannot be the owner of a task."),
   INVALID_SAML_METADATA("The SAML metadata is not valid."),
   INVALID_SERVICE_NAME("The service name \"{0}\" is not valid."),
   INVALID_SYSTEM_LDAP_CERTIFICATE("The SSL certificate of the system LDAP server is not valid."),
   INVALID_TASK_STATUS("The task status is not valid."),
   INVALID_TASK_USER_NULL("The task has no user."),
   KERBEROS_DOMAIN_BLANK("The Kerberos domain must not be blank."),
   KERBEROS_KDC_BLANK("The Kerberos KDC must not be blank."),
   KERBEROS_REALM_BLANK("The Kerberos realm must not be blank."),
   NOT_AUTHORIZED("You are not authorized to perform this operation."),
   ORG_OPERATION_LIMITS_EXCEEDED(
         "The organization {0} has reached its limit of operations running at the same time."),
   TASK_NOT_RETRIABLE("The task {0} cannot be retried."),
   TASK_PREPROCESS_ERROR("The task {0} could not be pre-processed."),
   /**
    * Argument order matters: {0} is the user and {1} is the organization.
    */
   USER_OPERATION_LIMITS_EXCEEDED(
         "The user {0} of organization {1} has reached the limit of operations running at the same time.");

   private final String message;

   /**
    * Runs once per constant when the enum is loaded; the pattern is not parsed until a message is
    * formatted, so a malformed pattern fails only at that point.
    */
   MessageId(String message) {
      this.message = message;
   }

   public String getMessage() {
      return message;
   }
}
