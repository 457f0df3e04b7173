/*
 * Hibernate implementation of TruststoreDao. The generic operations come from the inherited DAO,
 * and the tag lookup is a criteria query on the single property "tag".
 */
package com.vmware.vcloud.common.persist.dao;

import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.security.TrustStoreTag;
import com.vmware.vcloud.common.model.security.TruststoreModel;

public class HibernateTruststoreDao extends AbstractHibernateDao<TruststoreModel, BaseObjectId>
      implements TruststoreDao {

   @Override
   protected Class<TruststoreModel> getModelClass() {
      return TruststoreModel.class;
   }

   @Override
   public TruststoreModel getByTag(TrustStoreTag tag) {
      // A unique lookup fits because there is one store per tag, as TruststoreDao states.
      return findUniqueByCriteria("tag", tag);
   }
}
