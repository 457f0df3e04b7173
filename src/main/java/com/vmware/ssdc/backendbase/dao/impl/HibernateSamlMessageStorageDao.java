/*
 * Makes each SAML message readable once: retrieveMessage loads it by id, deletes the row in the
 * caller's transaction, and returns its text.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.SamlMessageStorageDao;
import com.vmware.vcloud.common.model.identity.SamlMessageStorageModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

/**
 * The stored SAML messages, one row per message id. Writes join the caller's transaction.
 */
public class HibernateSamlMessageStorageDao extends AbstractHibernateDao<SamlMessageStorageModel, String>
      implements SamlMessageStorageDao {

   @Override
   protected Class<SamlMessageStorageModel> getModelClass() {
      return SamlMessageStorageModel.class;
   }

   @Override
   public String retrieveMessage(String messageId) {
      SamlMessageStorageModel model = get(messageId);
      if (model == null) {
         return null;
      }
      delete(model);
      // The loaded object still holds the text after delete. A later call for the same id finds no
      // row and returns null.
      return model.getSamlMessage();
   }
}
