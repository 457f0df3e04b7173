/*
 * Mutable holder that pairs a message id with the stored message text and its issue date; the
 * message is kept as an unparsed string, and nothing here checks the id or the date.
 */
package com.vmware.vcloud.common.model.identity;

import java.util.Date;

/**
 * A stored SAML message (table saml_message_storage), keyed by the message id.
 */
public class SamlMessageStorageModel {

   private String messageId;
   private String samlMessage;
   private Date issueDate;

   public String getMessageId() {
      return messageId;
   }

   public void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   public String getSamlMessage() {
      return samlMessage;
   }

   public void setSamlMessage(String samlMessage) {
      this.samlMessage = samlMessage;
   }

   public Date getIssueDate() {
      return issueDate;
   }

   public void setIssueDate(Date issueDate) {
      this.issueDate = issueDate;
   }
}
