/*
 * Mutable SMTP settings holder for one organization. Its only identity is the org id, which has a
 * setter but no getter here and is read by createEntityRef; that reference always carries the
 * fixed SMTP_SERVER_ENTITY_NAME as its name, never the server host.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * The SMTP server settings of one organization, keyed by the org id. The password is held as
 * ciphertext.
 */
public class SmtpServer {

   public static final String SMTP_SERVER_ENTITY_NAME = "SmtpServer";

   private BaseObjectId orgId;
   private String server;
   /**
    * Plain int that reads 0 until set; no range check is made on the port.
    */
   private int port;
   /**
    * Turning authentication off does not clear userName or password; this class keeps whatever
    * values were set.
    */
   private boolean useAuthentication;
   private String userName;
   private String password;

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public EntityRef createEntityRef() {
      return new EntityRef(orgId == null ? null : orgId.toString(), "com.vmware.vcloud.entity.smtpserver",
            SMTP_SERVER_ENTITY_NAME);
   }

   public String getServer() {
      return server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public boolean getUseAuthentication() {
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
