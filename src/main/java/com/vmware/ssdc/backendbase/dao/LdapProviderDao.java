/*
 * Declares storage access for LDAP provider settings, persisted as LdapProviderModel and exchanged
 * with callers as LdapSpec. Providers are read by id, by EntityRef or all at once, written through
 * one add-or-update call, and deleted by id. Schemas are looked up by an int identifier.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.ssdc.backendbase.LdapSchema;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.api.presentation.entity.system.LdapSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.LdapProviderModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface LdapProviderDao extends BaseDao<LdapProviderModel, BaseObjectId> {
   public void delete(BaseObjectId ldapId);

   public LdapSpec getById(BaseObjectId id, boolean reveal);

   public LdapProviderModel getModelById(BaseObjectId id);

   public LdapSpec getByRef(EntityRef sourceRef);

   public List<LdapSpec> getAllProviders();

   public LdapSchema getSchema(int identifier);

   /**
    * Returns a BaseObjectId, so a caller adding a provider gets its id from this same call.
    */
   public BaseObjectId addOrUpdate(LdapSpec spec);
}
