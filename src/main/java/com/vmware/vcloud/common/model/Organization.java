/*
 * Holds an organization's naming, enablement, quota, limit, publishing and LDAP search-base
 * settings, and builds entity refs from its id and name. Identity goes by orgId: equals and
 * hashCode both read it, and both fall back to object identity while it is null. createEntityRef()
 * passes the org type to the typed overload, so both build the ref the same way.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * An organization (table organization). The system organization is the row with id
 * SystemConstants.SYS_ORG_ID.
 */
public class Organization {

   private BaseObjectId orgId;
   private String name;
   private String displayName;
   private String description;
   /**
    * isEnabled has two getters, getIsEnabled and isIsEnabled, and both return this same field.
    */
   private boolean isEnabled;
   private boolean isReadonly;
   /**
    * The default VM quotas are primitive ints and read 0 when unset.
    */
   private int defStoredVmQuota;
   private int defDeployedVmQuota;
   private boolean useDefaultSmtpServer;
   private boolean useDefaultOrgEmail;
   /**
    * The three limits are Integer, so null is distinct from 0, and callers must check for null
    * before unboxing.
    */
   private Integer consolesPerVmLimit;
   private Integer opsPerOrgLimit;
   private Integer opsPerUserLimit;
   /**
    * publishAllowed and publishExternalAllowed are separate flags; this class does not make one
    * depend on the other.
    */
   private boolean publishAllowed;
   private boolean publishExternalAllowed;
   private boolean allowLibrarySubscriptions;
   /**
    * The org's own LDAP search bases, kept as plain strings; nothing here relates them to an LDAP
    * provider's search bases.
    */
   private String ldapUserSearchBase;
   private String ldapGroupSearchBase;

   public BaseObjectId getOrgId() {
      return orgId;
   }

   public void setOrgId(BaseObjectId orgId) {
      this.orgId = orgId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public boolean getIsEnabled() {
      return isEnabled;
   }

   public boolean isIsEnabled() {
      return isEnabled;
   }

   public void setIsEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   public boolean getIsReadonly() {
      return isReadonly;
   }

   public void setIsReadonly(boolean isReadonly) {
      this.isReadonly = isReadonly;
   }

   public int getDefStoredVmQuota() {
      return defStoredVmQuota;
   }

   public void setDefStoredVmQuota(int defStoredVmQuota) {
      this.defStoredVmQuota = defStoredVmQuota;
   }

   public int getDefDeployedVmQuota() {
      return defDeployedVmQuota;
   }

   public void setDefDeployedVmQuota(int defDeployedVmQuota) {
      this.defDeployedVmQuota = defDeployedVmQuota;
   }

   public boolean getUseDefaultSmtpServer() {
      return useDefaultSmtpServer;
   }

   public void setUseDefaultSmtpServer(boolean useDefaultSmtpServer) {
      this.useDefaultSmtpServer = useDefaultSmtpServer;
   }

   public boolean getUseDefaultOrgEmail() {
      return useDefaultOrgEmail;
   }

   public void setUseDefaultOrgEmail(boolean useDefaultOrgEmail) {
      this.useDefaultOrgEmail = useDefaultOrgEmail;
   }

   public Integer getConsolesPerVmLimit() {
      return consolesPerVmLimit;
   }

   public void setConsolesPerVmLimit(Integer consolesPerVmLimit) {
      this.consolesPerVmLimit = consolesPerVmLimit;
   }

   public Integer getOpsPerOrgLimit() {
      return opsPerOrgLimit;
   }

   public void setOpsPerOrgLimit(Integer opsPerOrgLimit) {
      this.opsPerOrgLimit = opsPerOrgLimit;
   }

   public Integer getOpsPerUserLimit() {
      return opsPerUserLimit;
   }

   public void setOpsPerUserLimit(Integer opsPerUserLimit) {
      this.opsPerUserLimit = opsPerUserLimit;
   }

   public boolean isPublishAllowed() {
      return publishAllowed;
   }

   public void setPublishAllowed(boolean publishAllowed) {
      this.publishAllowed = publishAllowed;
   }

   public boolean isPublishExternalAllowed() {
      return publishExternalAllowed;
   }

   public void setPublishExternalAllowed(boolean publishExternalAllowed) {
      this.publishExternalAllowed = publishExternalAllowed;
   }

   public boolean isAllowLibrarySubscriptions() {
      return allowLibrarySubscriptions;
   }

   public void setAllowLibrarySubscriptions(boolean allowLibrarySubscriptions) {
      this.allowLibrarySubscriptions = allowLibrarySubscriptions;
   }

   public String getLdapUserSearchBase() {
      return ldapUserSearchBase;
   }

   public void setLdapUserSearchBase(String ldapUserSearchBase) {
      this.ldapUserSearchBase = ldapUserSearchBase;
   }

   public String getLdapGroupSearchBase() {
      return ldapGroupSearchBase;
   }

   public void setLdapGroupSearchBase(String ldapGroupSearchBase) {
      this.ldapGroupSearchBase = ldapGroupSearchBase;
   }

   public EntityRef createEntityRef() {
      return createEntityRef("com.vmware.vcloud.entity.org");
   }

   /**
    * Lets a caller reuse the org's id and name under another type. An unsaved org gives a null id,
    * and the name is null until setName is called.
    */
   public EntityRef createEntityRef(String type) {
      return new EntityRef(orgId == null ? null : orgId.toString(), type, name);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof Organization)) {
         return false;
      }
      // Example: two distinct instances that both have a null orgId are unequal, while two
      // instances with equal ids are equal whatever their other fields hold.
      BaseObjectId id = getOrgId();
      return id != null && id.equals(((Organization) o).getOrgId());
   }

   @Override
   public int hashCode() {
      BaseObjectId id = getOrgId();
      // Matches equals: with an id, equal orgs share the id's hash; without one, an instance
      // equals only itself, so the identity hash is enough. The hash changes once orgId is set, so
      // an instance must not be held in a hash set or used as a map key across a call to setOrgId.
      return id != null ? id.hashCode() : System.identityHashCode(this);
   }
}
