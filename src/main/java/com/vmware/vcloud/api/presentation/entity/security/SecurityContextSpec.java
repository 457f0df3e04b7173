/*
 * Bundles a session's identity and permissions into one serializable bean for clients. It holds
 * name and id strings for the user and organization, two EntityRefs, a logout flag, lists of
 * operation and role names, and the user's preferences. Each field is filled by its own setter and
 * none is derived from another, so whoever builds the object must fill related fields together.
 */
package com.vmware.vcloud.api.presentation.entity.security;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.org.UserPreferenceSettings;

import java.io.Serializable;
import java.util.List;

/**
 * The current session as clients see it: user and organization (names, ids and references), whether
 * logout goes through the SAML provider, the allowed operations and roles, and the user's preferences.
 */
public class SecurityContextSpec implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Plain strings kept beside loginOrg and loginUserRef. Nothing keeps userId or orgId in step
    * with those references.
    */
   private String userName;
   private String userFullName;
   private String userId;
   private String organizationName;
   private String orgId;
   private String orgFullName;
   /**
    * Starts false until setUseSLO(true) is called.
    */
   private boolean useSLO;
   private EntityRef loginOrg;
   private EntityRef loginUserRef;
   /**
    * Both lists start null, not empty, so readers must check for null. The setter keeps the given
    * list and the getter returns that same list, so adding to the returned list changes this
    * context.
    */
   private List<String> operations;
   private List<String> roles;
   /**
    * Held by reference and null until set.
    */
   private UserPreferenceSettings userPreferences;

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

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public String getOrganizationName() {
      return organizationName;
   }

   public void setOrganizationName(String organizationName) {
      this.organizationName = organizationName;
   }

   public String getOrgId() {
      return orgId;
   }

   public void setOrgId(String orgId) {
      this.orgId = orgId;
   }

   public String getOrgFullName() {
      return orgFullName;
   }

   public void setOrgFullName(String orgFullName) {
      this.orgFullName = orgFullName;
   }

   public boolean isUseSLO() {
      return useSLO;
   }

   public void setUseSLO(boolean useSLO) {
      this.useSLO = useSLO;
   }

   public EntityRef getLoginOrg() {
      return loginOrg;
   }

   public void setLoginOrg(EntityRef loginOrg) {
      this.loginOrg = loginOrg;
   }

   public EntityRef getLoginUserRef() {
      return loginUserRef;
   }

   public void setLoginUserRef(EntityRef loginUserRef) {
      this.loginUserRef = loginUserRef;
   }

   public List<String> getOperations() {
      return operations;
   }

   public void setOperations(List<String> operations) {
      this.operations = operations;
   }

   public List<String> getRoles() {
      return roles;
   }

   public void setRoles(List<String> roles) {
      this.roles = roles;
   }

   public UserPreferenceSettings getUserPreferences() {
      return userPreferences;
   }

   public void setUserPreferences(UserPreferenceSettings userPreferences) {
      this.userPreferences = userPreferences;
   }
}
