/*
 * Reads and bulk-deletes ObjectConfig rows keyed by a composite id of object type and object id.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.ObjectConfigDao;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.ObjectConfig;
import com.vmware.vcloud.common.model.ObjectConfigId;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

public class HibernateObjectConfigDao extends AbstractHibernateDao< ObjectConfig, ObjectConfigId > implements ObjectConfigDao {

   protected Class<ObjectConfig> getModelClass() {
      return ObjectConfig.class;
   }

   @Override
   public void deleteByObjectTypeObjectId( String type, BaseObjectId id  ) {
      // Runs as an HQL bulk delete, so rows are removed in the database without loading entities,
      // and ObjectConfig instances already held in the session are not changed by it.
      Query query = createQuery("delete from "
            + ObjectConfig.class.getSimpleName()
            + " where " + "id.objectType = :objectType "
            + "and id.objectId = :objectId "
      );
      query.setString("objectType", type);
      query.setParameter("objectId", id);
      query.executeUpdate();
   }

   @Override
   public List<ObjectConfig> getByObjectTypeObjectId( String type, BaseObjectId id ) {
      // Both parts of the composite id are matched, so the list holds every config of one object.
      // It is empty when there are none.
      Criteria criteria = createCriteria();
      criteria.add( Restrictions.eq( "id.objectId", id ) )
              .add( Restrictions.eq( "id.objectType", type ) );
      List<ObjectConfig> configs = criteria.list();

      return configs;
   }
}
