/*
 * Extends EntitySpec with an SMTP address, an authentication flag, and a user name and password,
 * all stored as given with no checks.
 */
package com.vmware.vcloud.api.presentation.entity.system;

import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;
import com.vmware.vcloud.api.presentation.entity.common.Url;

/**
 * An SMTP server: its address and, when authentication is used, the account to log in with.
 */
public class SmtpServerSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   private Url url;
   /**
    * A primitive, so it starts false; the user name and password are kept whatever this says, and
    * it is up to the reader to ignore them when it is false.
    */
   private boolean useAuthentication;
   private String userName;
   private String password;

   public Url getUrl() {
      return url;
   }

   public void setUrl(Url url) {
      this.url = url;
   }

   public boolean isUseAuthentication() {
      return useAuthentication;
   }

   public void setUseAuthentication(boolean useAuthentication) {
      this.useAuthentication = useAuthentication;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
