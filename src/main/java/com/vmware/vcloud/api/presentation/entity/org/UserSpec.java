/*
 * Describes a user on top of EntitySpec as a flat bean. It holds strings for contact and alert
 * details, EntityRefs to the organization, role and source, an IdentityProviderType, seven state
 * flags and two VM quotas. Setters store values as given and getters return them, so no field is
 * derived from another and nothing is validated.
 */
package com.vmware.vcloud.api.presentation.entity.org;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.common.EntitySpec;

/**
 * A user of an organization: contact details, where the user comes from (source, name there and kind
 * of identity provider), organization and role (or inherited from a group), state and alert
 * settings, and VM quotas.
 */
public class UserSpec extends EntitySpec {

   private static final long serialVersionUID = 1L;

   /**
    * The four contact strings, im included, start null and are stored exactly as given, with no
    * format check.
    */
   private String fullname;
   private String email;
   private String phoneNumber;
   private String im;
   /**
    * References are held, not copied. Changing the EntityRef passed in, or the one a getter
    * returns, changes this spec.
    */
   private EntityRef orgEntityRef;
   private EntityRef roleEntityRef;
   /**
    * Kept apart from roleEntityRef, and nothing here clears or sets that reference when this flag
    * changes. A caller switching between an inherited and an assigned role must keep the two
    * consistent.
    */
   private boolean roleInherited;
   /**
    * sourceEntityRef, nameInSource and providerType are set independently. A user can carry any
    * mix of them, including a providerType with no source reference.
    */
   private EntityRef sourceEntityRef;
   private String nameInSource;
   private IdentityProviderType providerType;
   private boolean external;
   /**
    * The only flag that does not default to false, so a new spec is enabled. locked, external,
    * defaultCached, inSync and alertEnabled all start false.
    */
   private boolean enabled = true;
   private boolean locked;
   private boolean defaultCached;
   private boolean inSync;
   /**
    * alertEnabled does not require alertEmail or alertEmailPrefix to be set. Both may stay null
    * while the flag is true.
    */
   private boolean alertEnabled;
   private String alertEmail;
   private String alertEmailPrefix;
   /**
    * The quotas are ints starting at 0 and accept any value, negatives included, because the
    * setters store what they receive.
    */
   private int deployedVMQuota;
   private int storedVMQuota;

   public String getFullname() {
      return fullname;
   }

   public void setFullname(String fullname) {
      this.fullname = fullname;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getPhoneNumber() {
      return phoneNumber;
   }

   public void setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
   }

   public String getIm() {
      return im;
   }

   public void setIm(String im) {
      this.im = im;
   }

   public EntityRef getOrgEntityRef() {
      return orgEntityRef;
   }

   public void setOrgEntityRef(EntityRef orgEntityRef) {
      this.orgEntityRef = orgEntityRef;
   }

   public EntityRef getRoleEntityRef() {
      return roleEntityRef;
   }

   public void setRoleEntityRef(EntityRef roleEntityRef) {
      this.roleEntityRef = roleEntityRef;
   }

   public boolean isRoleInherited() {
      return roleInherited;
   }

   public void setRoleInherited(boolean roleInherited) {
      this.roleInherited = roleInherited;
   }

   public EntityRef getSourceEntityRef() {
      return sourceEntityRef;
   }

   public void setSourceEntityRef(EntityRef sourceEntityRef) {
      this.sourceEntityRef = sourceEntityRef;
   }

   public String getNameInSource() {
      return nameInSource;
   }

   public void setNameInSource(String nameInSource) {
      this.nameInSource = nameInSource;
   }

   public IdentityProviderType getProviderType() {
      return providerType;
   }

   public void setProviderType(IdentityProviderType providerType) {
      this.providerType = providerType;
   }

   public boolean isExternal() {
      return external;
   }

   public void setExternal(boolean external) {
      this.external = external;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isLocked() {
      return locked;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   public boolean isDefaultCached() {
      return defaultCached;
   }

   public void setDefaultCached(boolean defaultCached) {
      this.defaultCached = defaultCached;
   }

   public boolean isInSync() {
      return inSync;
   }

   public void setInSync(boolean inSync) {
      this.inSync = inSync;
   }

   public boolean isAlertEnabled() {
      return alertEnabled;
   }

   public void setAlertEnabled(boolean alertEnabled) {
      this.alertEnabled = alertEnabled;
   }

   public String getAlertEmail() {
      return alertEmail;
   }

   public void setAlertEmail(String alertEmail) {
      this.alertEmail = alertEmail;
   }

   public String getAlertEmailPrefix() {
      return alertEmailPrefix;
   }

   public void setAlertEmailPrefix(String alertEmailPrefix) {
      this.alertEmailPrefix = alertEmailPrefix;
   }

   public int getDeployedVMQuota() {
      return deployedVMQuota;
   }

   public void setDeployedVMQuota(int deployedVMQuota) {
      this.deployedVMQuota = deployedVMQuota;
   }

   public int getStoredVMQuota() {
      return storedVMQuota;
   }

   public void setStoredVMQuota(int storedVMQuota) {
      this.storedVMQuota = storedVMQuota;
   }
}
