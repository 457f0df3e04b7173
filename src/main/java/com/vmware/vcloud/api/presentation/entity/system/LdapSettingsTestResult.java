/*
 * A bean describing one checked mapping. Every field is set separately, so nothing forces
 * successful to agree with whether result holds a value.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import java.io.Serializable;

/**
 * The outcome of testing one attribute mapping of an LDAP provider: the LDAP attribute name, the value
 * read (the result) and whether one was found.
 */
public class LdapSettingsTestResult implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The constant naming which property was tested. Null until set.
    */
   private LdapSettingsTestAttribute attribute;
   private String attributeValue;
   /**
    * Starts false, so a result whose flag is never set reads as failed.
    */
   private boolean successful;
   private String result;

   public LdapSettingsTestAttribute getAttribute() {
      return attribute;
   }

   public void setAttribute(LdapSettingsTestAttribute attribute) {
      this.attribute = attribute;
   }

   public String getAttributeValue() {
      return attributeValue;
   }

   public void setAttributeValue(String attributeValue) {
      this.attributeValue = attributeValue;
   }

   public boolean isSuccessful() {
      return successful;
   }

   public void setSuccessful(boolean successful) {
      this.successful = successful;
   }

   public String getResult() {
      return result;
   }

   public void setResult(String result) {
      this.result = result;
   }
}
