/*
 * Reads go through Criteria and are converted by toMapping, which passes a missing row through as
 * null. Each write first looks up the row by domain and then either creates it or changes it, so a
 * domain never gets a second row from this DAO.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.KerberosDomainRealmDao;
import com.vmware.vcloud.api.presentation.entity.system.KerberosDomainRealmMapping;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.KerberosDomainRealmModel;
import com.vmware.vcloud.common.model.KerberosRealmConfigModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

/**
 * Domain to realm mappings, one row per domain. The domain is matched exactly. The writes join
 * the caller's transaction.
 */
public class HibernateKerberosDomainRealmDao extends AbstractHibernateDao<KerberosDomainRealmModel, BaseObjectId>
      implements KerberosDomainRealmDao {

   protected Class<KerberosDomainRealmModel> getModelClass() {
      return KerberosDomainRealmModel.class;
   }

   @Override
   public List<KerberosDomainRealmMapping> getAllMappings() {
      Criteria criteria = createCriteria();
      // Sorted by domain ascending, so listings come out in a stable order.
      criteria.addOrder(Order.asc("domain"));
      List<KerberosDomainRealmModel> models = criteria.list();
      List<KerberosDomainRealmMapping> mappings = new ArrayList<KerberosDomainRealmMapping>(models.size());
      for (KerberosDomainRealmModel model : models) {
         mappings.add(toMapping(model));
      }
      return mappings;
   }

   @Override
   public KerberosDomainRealmMapping getMapping(String domain) {
      // An unmapped domain gives a null model, which toMapping turns into null.
      return toMapping(findUniqueByCriteria("domain", domain));
   }

   /**
    * A null realm (one that is not stored) is refused by the not-null realm column.
    */
   @Override
   public void insertUpdateMapping(String domain, KerberosRealmConfigModel realm) {
      // The look-up comes first, so insertUpdateMapping("corp", R1) followed by ("corp", R2)
      // leaves one row pointing at R2.
      KerberosDomainRealmModel model = findUniqueByCriteria("domain", domain);
      if (model == null) {
         model = new KerberosDomainRealmModel();
         model.setDomain(domain);
      }
      model.setRealm(realm);
      insertOrUpdate(model);
   }

   @Override
   public void deleteMapping(String domain) {
      KerberosDomainRealmModel model = findUniqueByCriteria("domain", domain);
      // Deleting a domain that has no mapping does nothing and raises no error.
      if (model != null) {
         delete(model);
      }
   }

   private static KerberosDomainRealmMapping toMapping(KerberosDomainRealmModel model) {
      if (model == null) {
         return null;
      }
      KerberosDomainRealmMapping mapping = new KerberosDomainRealmMapping();
      mapping.setDomain(model.getDomain());
      // Only the realm's name is copied out of the linked realm model.
      mapping.setRealm(model.getRealm().getRealm());
      return mapping;
   }
}
