/*
 * A plain bean that the code building a caller's context fills through its setters, and that
 * permission checks read. AbstractOrgOperationsFilter, for example, calls isAdmin and compares
 * getOrganizationId with an object's organization. The constructor sets nothing, so every getter
 * returns null or false until the matching setter runs. The setters keep the list passed in rather
 * than a copy, so later changes to that list show through here.
 */
package com.vmware.ssdc.backendbase.interfaces;

import com.vmware.ssdc.backendbase.security.Operation;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Who is calling and what the caller may do: the logged-in user and organization, the user and
 * organization the call acts as (they differ under impersonation), the caller's organization
 * member ids, roles, rights and operations, and the caller's locale. Serializable, so it can be
 * kept in the security context cache.
 */
public class SecurityContext implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The user who actually logged in; under impersonation userId names a different user.
    */
   private BaseObjectId loginUserId;
   private BaseObjectId loginOrgId;
   private BaseObjectId loginMemberId;
   /**
    * The user the call acts as, which permission checks use.
    */
   private BaseObjectId userId;
   private String userName;
   private String userFullName;
   /**
    * True for a system administrator; AbstractOrgOperationsFilter then lets operations through in
    * every organization.
    */
   private boolean admin;
   /**
    * The organization the call acts as. AbstractOrgOperationsFilter calls equals on it for a
    * caller who is not an administrator, so it must be set before filtering, or a
    * NullPointerException follows.
    */
   private BaseObjectId organizationId;
   private String organizationName;
   /**
    * Stored as given and null until set, so callers must not expect an empty list.
    */
   private List<BaseObjectId> orgMemberIdList;
   private List<Operation> operations;
   private List<String> roles;
   private List<EntityRef> rights;
   /**
    * Null unless set; whoever reads it must supply a fallback locale.
    */
   private Locale locale;

   public SecurityContext() {
   }

   public BaseObjectId getLoginUserId() {
      return loginUserId;
   }

   public void setLoginUserId(BaseObjectId loginUserId) {
      this.loginUserId = loginUserId;
   }

   public BaseObjectId getLoginOrgId() {
      return loginOrgId;
   }

   public void setLoginOrgId(BaseObjectId loginOrgId) {
      this.loginOrgId = loginOrgId;
   }

   public BaseObjectId getLoginMemberId() {
      return loginMemberId;
   }

   public void setLoginMemberId(BaseObjectId loginMemberId) {
      this.loginMemberId = loginMemberId;
   }

   public BaseObjectId getUserId() {
      return userId;
   }

   public void setUserId(BaseObjectId userId) {
      this.userId = userId;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getUserFullName() {
      return userFullName;
   }

   public void setUserFullName(String userFullName) {
      this.userFullName = userFullName;
   }

   public boolean isAdmin() {
      return admin;
   }

   public void setAdmin(boolean admin) {
      this.admin = admin;
   }

   /**
    * Contexts built for a logged-in caller are never anonymous.
    */
   public boolean isAnonymous() {
      // Fixed at false whatever the fields hold.
      return false;
   }

   public BaseObjectId getOrganizationId() {
      return organizationId;
   }

   public void setOrganizationId(BaseObjectId organizationId) {
      this.organizationId = organizationId;
   }

   public String getOrganizationName() {
      return organizationName;
   }

   public void setOrganizationName(String organizationName) {
      this.organizationName = organizationName;
   }

   public List<BaseObjectId> getOrgMemberIdList() {
      return orgMemberIdList;
   }

   public void setOrgMemberIdList(List<BaseObjectId> orgMemberIdList) {
      this.orgMemberIdList = orgMemberIdList;
   }

   public List<Operation> getOperations() {
      return operations;
   }

   public void setOperations(List<Operation> operations) {
      this.operations = operations;
   }

   public List<String> getRoles() {
      return roles;
   }

   public void setRoles(List<String> roles) {
      this.roles = roles;
   }

   public void setRights(List<EntityRef> rights) {
      this.rights = rights;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }
}
