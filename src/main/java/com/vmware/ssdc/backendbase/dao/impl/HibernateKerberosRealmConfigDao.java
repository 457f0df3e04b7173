/*
 * Realm rows are read through Criteria or by id and converted to KerberosRealmSpec by toSpec,
 * which turns null into null. The two writes each wrap a look-up by realm name and a change in
 * begin and commit, with a rollback in finally for any failure.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.KerberosRealmConfigDao;
import com.vmware.vcloud.api.presentation.entity.system.KerberosRealmSpec;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.KerberosRealmConfigModel;
import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;

/**
 * Kerberos realm configurations, one row per realm name. The realm name is matched exactly.
 */
public class HibernateKerberosRealmConfigDao extends AbstractHibernateDao<KerberosRealmConfigModel, BaseObjectId>
      implements KerberosRealmConfigDao {

   protected Class<KerberosRealmConfigModel> getModelClass() {
      return KerberosRealmConfigModel.class;
   }

   @Override
   public List<KerberosRealmSpec> getAllConfigs() {
      Criteria criteria = createCriteria();
      // Sorted by realm name, so listings are stable.
      criteria.addOrder(Order.asc("realm"));
      List<KerberosRealmConfigModel> models = criteria.list();
      List<KerberosRealmSpec> specs = new ArrayList<KerberosRealmSpec>(models.size());
      for (KerberosRealmConfigModel model : models) {
         specs.add(toSpec(model));
      }
      return specs;
   }

   @Override
   public KerberosRealmSpec getConfig(BaseObjectId id) {
      // Looks up by primary key; an unknown id gives null.
      return toSpec(get(id));
   }

   @Override
   public KerberosRealmSpec getConfig(String realm) {
      return toSpec(getModel(realm));
   }

   /**
    * Inserts the realm, or changes the KDC of the realm when it is already stored. Runs in its own
    * transaction on the current conversation, which joins one the caller has open.
    */
   @Override
   public void insertUpdateKerberosConfig(KerberosRealmSpec config) {
      Conversation conversation = getConversation();
      conversation.beginTransaction();
      try {
         // Looking up the realm first keeps one row per name: ("EX.COM", kdc1) followed by
         // ("EX.COM", kdc2) leaves a single row with kdc2.
         KerberosRealmConfigModel model = getModel(config.getRealm());
         if (model == null) {
            model = new KerberosRealmConfigModel();
            model.setRealm(config.getRealm());
         }
         model.setKdc(config.getKdc());
         insertOrUpdate(model);
         conversation.commitTransaction();
      } finally {
         // After a commit nothing is active, so this does nothing. If any earlier step throws, the
         // commit is skipped and this undoes the change before the exception propagates.
         conversation.rollBackTransactionIfActive();
      }
   }

   /**
    * Deletes the realm if it is stored; its domain mappings go with it (the schema cascades).
    */
   @Override
   public void deleteConfig(String realm) {
      Conversation conversation = getConversation();
      conversation.beginTransaction();
      try {
         KerberosRealmConfigModel model = getModel(realm);
         // An unknown realm still commits, as an empty transaction, with no error.
         if (model != null) {
            delete(model);
         }
         conversation.commitTransaction();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }

   @Override
   public KerberosRealmConfigModel getModel(String realm) {
      // Returns the stored entity itself, which is the form
      // KerberosDomainRealmDao.insertUpdateMapping takes.
      return findUniqueByCriteria("realm", realm);
   }

   private static KerberosRealmSpec toSpec(KerberosRealmConfigModel model) {
      if (model == null) {
         return null;
      }
      KerberosRealmSpec spec = new KerberosRealmSpec();
      // Only the name and KDC are copied; the row id is not part of the spec.
      spec.setRealm(model.getRealm());
      spec.setKdc(model.getKdc());
      return spec;
   }
}
