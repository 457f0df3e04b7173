/*
 * Records where an organization's members come from: a numeric provider type plus the id of the
 * org or LDAP provider that supplies them. It also builds a ref from its own id.
 */
package com.vmware.vcloud.common.model;

import com.vmware.vcloud.api.presentation.entity.common.EntityRef;

/**
 * A source of organization members: LOCAL (provider id = the org id) or LDAP (provider id = the
 * LDAP provider id). The provider type is stored as its numeric value.
 */
public class MemberSourceModel {

   private BaseObjectId id;
   private Integer providerType;
   private BaseObjectId providerId;

   public BaseObjectId getId() {
      return id;
   }

   public EntityRef createEntityRef() {
      // The ref name is always null, and its id is null for an unsaved source.
      return new EntityRef(id == null ? null : id.toString(), "com.vmware.ssdc.backend.membersource", null);
   }

   public Integer getProviderType() {
      return providerType;
   }

   public void setProviderType(Integer providerType) {
      this.providerType = providerType;
   }

   public BaseObjectId getProviderId() {
      return providerId;
   }

   public void setProviderId(BaseObjectId providerId) {
      this.providerId = providerId;
   }
}
