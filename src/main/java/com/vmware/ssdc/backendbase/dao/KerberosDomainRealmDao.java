/*
 * Declares the operations on Kerberos domain-to-realm rows. Writes take the realm as its stored
 * model, while reads return the API mapping type that carries only the realm's name.
 */
package com.vmware.ssdc.backendbase.dao;

import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.KerberosDomainRealmModel;
import com.vmware.vcloud.common.model.KerberosRealmConfigModel;
import com.vmware.vcloud.common.persist.dao.BaseDao;

import java.util.List;

/**
 * Domain to realm mappings, keyed by the domain string. Reads return KerberosDomainRealmMapping.
 */
public interface KerberosDomainRealmDao extends BaseDao<KerberosDomainRealmModel, BaseObjectId> {
   /**
    * Every stored mapping, one per domain.
    */
   public List<KerberosDomainRealmMapping> getAllMappings();

   /**
    * Returns null when the domain has no mapping.
    */
   public KerberosDomainRealmMapping getMapping(String domain);

   /**
    * Maps the domain to the realm, replacing any mapping the domain already has.
    */
   public void insertUpdateMapping(String domain, KerberosRealmConfigModel realm);

   public void deleteMapping(String domain);
}
