/*
 * Declares storage access for Kerberos realm configuration. It is stored as
 * KerberosRealmConfigModel but mostly read and written as KerberosRealmSpec. A realm string or a
 * BaseObjectId selects one config, and a single insert-or-update call covers both new and changed
 * realms.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.KerberosRealmConfigModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

public interface KerberosRealmConfigDao extends BaseDao<KerberosRealmConfigModel, BaseObjectId> {
   public List<KerberosRealmSpec> getAllConfigs();

   public KerberosRealmSpec getConfig(BaseObjectId id);

   public KerberosRealmSpec getConfig(String realm);

   public void insertUpdateKerberosConfig(KerberosRealmSpec config);

   void deleteConfig(String realm);

   /**
    * Returns the stored model rather than the spec, for callers that need the persisted entity of
    * a realm.
    */
   public KerberosRealmConfigModel getModel(String realm);

   @Deprecated
   public KerberosRealmConfigModel get(BaseObjectId id);
}
