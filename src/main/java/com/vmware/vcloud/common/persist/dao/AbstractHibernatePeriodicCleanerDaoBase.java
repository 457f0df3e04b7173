/*
 * Purges rows of the subclass's mapped class whose date property is older than a cutoff. One
 * criteria query selects the matching ids, then an HQL bulk delete removes them in chunks. Each
 * chunk is begun and committed on the DAO's conversation, and its count is added to the result.
 */
package com.vmware.vcloud.common.persist.dao;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import com.vmware.vcloud.common.persist.Conversation;

/**
 * Base of DAOs whose old rows are deleted periodically.
 */
public abstract class AbstractHibernatePeriodicCleanerDaoBase<T, ID> extends AbstractHibernateDao<T, ID> {

   /** Rows are deleted in chunks of this many ids, each chunk in its own transaction level. */
   private static final int DELETE_CHUNK_SIZE = 1000;

   /**
    * Deletes the rows whose date property is before the cutoff, by a bulk delete on their ids
    * (no cascades run).
    *
    * @return the number of rows deleted
    */
   protected int deleteActivityOlderThanDate(Date cutoff, String idPropertyName, String datePropertyName) {
      // All ids are read into memory before any delete. With no matching rows the loop never runs
      // and 0 is returned.
      List<?> ids = createCriteria()
            .add(Restrictions.lt(datePropertyName, cutoff))
            .setProjection(Projections.property(idPropertyName))
            .list();
      String hql = "delete from " + getModelClass().getName() + " where " + idPropertyName + " in (:ids)";
      Conversation conversation = getConversation();
      int deleted = 0;
      for (int from = 0; from < ids.size(); from += DELETE_CHUNK_SIZE) {
         // Example: 2500 ids give chunks 0-999, 1000-1999 and 2000-2499; Math.min keeps the end of
         // the last chunk inside the list.
         List<?> chunk = ids.subList(from, Math.min(from + DELETE_CHUNK_SIZE, ids.size()));
         conversation.beginTransaction();
         try {
            deleted += createQuery(hql).setParameterList("ids", chunk).executeUpdate();
            conversation.commitTransaction();
         } finally {
            // On an exception the current chunk is rolled back and the exception ends the loop,
            // while chunks committed earlier stay deleted.
            conversation.rollBackTransactionIfActive();
         }
      }
      return deleted;
   }
}
