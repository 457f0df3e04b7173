/*
 * Stores busy marks through the base Hibernate DAO but overrides insert and delete to keep the
 * session consistent with the database. A single HQL query answers which tasks hold marks on a
 * list of entities.
 */
package com.vmware.ssdc.backendbase.dao.impl;

import com.vmware.ssdc.backendbase.dao.BusyObjectDao;
import com.vmware.vcloud.api.presentation.entity.common.EntityRef;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.BusyObjectId;
import com.vmware.vcloud.common.model.BusyObjectModel;
import com.vmware.vcloud.common.model.tasks.TaskModel;
import com.vmware.vcloud.common.persist.dao.AbstractHibernateDao;
import com.vmware.vcloud.common.persist.impl.BaseObjectIdType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;

/**
 * DAO of the busy marks. The entities are matched by id only: object ids are unique across kinds.
 */
public class HibernateBusyObjectDao extends AbstractHibernateDao<BusyObjectModel, BusyObjectId> implements BusyObjectDao {

   @Override
   protected Class<BusyObjectModel> getModelClass() {
      return BusyObjectModel.class;
   }

   /**
    * Also adds the mark to its task's busy set: the set is the inverse side, so a task already in
    * this session would otherwise not show the new mark (a rollback clears the session).
    */
   @Override
   public Serializable insert(BusyObjectModel busyObject) {
      Serializable id = super.insert(busyObject);
      // The mark must already have its task set, and the row is inserted before the task's set is
      // touched.
      busyObject.getTask().getBusyObjects().add(busyObject);
      return id;
   }

   /**
    * Flushed at once: the deleted mark then leaves the session, so a later look-up of the same
    * entity in this transaction (which loads it to evict it) finds no row instead of failing.
    */
   @Override
   public void delete(BusyObjectModel busyObject) {
      super.delete(busyObject);
      getConversation().flush();
   }

   @Override
   public List<TaskModel> getTasks(List<EntityRef> entities) {
      // Returns an empty immutable list without running any query.
      if (entities.isEmpty()) {
         return Collections.emptyList();
      }
      List<BaseObjectId> ids = new ArrayList<BaseObjectId>(entities.size());
      for (EntityRef entity : entities) {
         // Only the object id of each reference is kept, because the query compares ids alone.
         ids.add(BaseObjectId.from(entity));
      }
      // distinct makes a task that marks several of the entities appear once: if task T marks A
      // and B, asking for [A, B] gives [T]. The custom type binds BaseObjectId parameters.
      @SuppressWarnings("unchecked")
      List<TaskModel> tasks = createQuery("select distinct b.task from BusyObjectModel b where b.id.objectId in (:ids)")
            .setParameterList("ids", ids, Hibernate.custom(BaseObjectIdType.class)).list();
      return tasks;
   }
}
