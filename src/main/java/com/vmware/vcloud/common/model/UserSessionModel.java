/*
 * Mutable holder for one login session: which user logged in, into which organization, when the
 * session was created and last used, and the client's locale and address. Every field, including
 * the session id, starts null and is filled only through the setters.
 */
package com.vmware.vcloud.common.model;

import java.util.Date;
import java.util.Locale;

/**
 * A login session (table user_session). The session id is generated on insert.
 */
public class UserSessionModel {

   private String sessionId;
   private BaseObjectId userId;
   private BaseObjectId loginOrgId;
   /**
    * Both Date objects are kept by reference, so changing a Date after passing it in changes the
    * stored time.
    */
   private Date createTime;
   private Date lastAccessTime;
   private Locale locale;
   /**
    * The address is kept as a plain string, with no parsing or format check.
    */
   private String clientIpAddress;

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public BaseObjectId getLoginOrgId() {
      return loginOrgId;
   }

   public void setLoginOrgId(BaseObjectId loginOrgId) {
      this.loginOrgId = loginOrgId;
   }

   public Date getCreateTime() {
      return createTime;
   }

   public void setCreateTime(Date createTime) {
      this.createTime = createTime;
   }

   public Date getLastAccessTime() {
      return lastAccessTime;
   }

   public void setLastAccessTime(Date lastAccessTime) {
      this.lastAccessTime = lastAccessTime;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   public String getClientIpAddress() {
      return clientIpAddress;
   }

   public void setClientIpAddress(String clientIpAddress) {
      this.clientIpAddress = clientIpAddress;
   }
}
