/*
 * Subclasses supply only getModelClass; every query, read and write goes to the current thread's
 * conversation, fetched on each call. Single writes rely on the conversation's own-transaction
 * handling, while the collection update and deleteAll open one level around the whole loop so all
 * items share one transaction.
 */
package com.vmware.vcloud.common.persist.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

import com.vmware.vcloud.common.persist.Conversation;
import com.vmware.vcloud.common.persist.ConversationFactory;

/**
 * Hibernate implementation of {@link BaseDao} over the current thread's conversation. Writes join
 * the active transaction, or run in one of their own when none is active.
 */
public abstract class AbstractHibernateDao<T, ID> implements BaseDao<T, ID> {

   public AbstractHibernateDao() {
   }

   protected abstract Class<T> getModelClass();

   public Conversation getConversation() {
      return ConversationFactory.getConversation();
   }

   public Criteria createCriteria() {
      return getConversation().createCriteria(getModelClass());
   }

   public Criteria createCriteria(Class<?> persistentClass) {
      return getConversation().createCriteria(persistentClass);
   }

   public Query createQuery(String hql) {
      return getConversation().createQuery(hql);
   }

   @SuppressWarnings("unchecked")
   public List<T> findListByCriteria(String propertyName, Object value) {
      // A null value becomes an IS NULL test, since an SQL equality test against null matches no
      // rows.
      return createCriteria().add(value == null
            ? Restrictions.isNull(propertyName)
            : Restrictions.eq(propertyName, value)).list();
   }

   @SuppressWarnings("unchecked")
   public T findUniqueByCriteria(String propertyName, Object value) {
      // Returns null when nothing matches; more than one match makes Hibernate throw.
      return (T) createCriteria().add(value == null
            ? Restrictions.isNull(propertyName)
            : Restrictions.eq(propertyName, value)).uniqueResult();
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<T> findAll() {
      // Copied into a new ArrayList so callers may change the list freely.
      return new ArrayList<T>(createCriteria().list());
   }

   @Override
   public T get(ID id) {
      return get((Serializable) id);
   }

   @SuppressWarnings("unchecked")
   public T get(Serializable id) {
      // A null id returns null without reaching the session.
      if (id == null) {
         return null;
      }
      return (T) getConversation().get(getModelClass(), id);
   }

   @Override
   @SuppressWarnings("unchecked")
   public List<T> get(Collection<ID> ids) {
      // An empty collection returns a new empty list at once, without building an IN clause with
      // no values.
      if (ids == null || ids.isEmpty()) {
         return new ArrayList<T>();
      }
      return createCriteria().add(Restrictions.in("id", ids)).list();
   }

   @Override
   @SuppressWarnings("unchecked")
   public T load(ID id) {
      return (T) getConversation().load(getModelClass(), (Serializable) id);
   }

   @Override
   public void evict(T object) {
      getConversation().evict(object);
   }

   /** Re-reads the object from the database; false when its row is gone. */
   public boolean refresh(T object) {
      return getConversation().refresh(object);
   }

   @Override
   public Serializable insert(T object) {
      return getConversation().save(object);
   }

   @Override
   public void update(T object) {
      getConversation().update(object);
   }

   @Override
   public void update(Collection<T> objects) {
      Conversation conversation = getConversation();
      // Example: updating three objects with no transaction active, this level makes each
      // conversation.update join it instead of committing on its own, so all three commit
      // together.
      conversation.beginTransaction();
      try {
         for (T object : objects) {
            conversation.update(object);
         }
         conversation.commitTransaction();
      } finally {
         // Pops this method's level: a no-op after the commit, a rollback if an update threw.
         conversation.rollBackTransactionIfActive();
      }
   }

   @Override
   public void insertOrUpdate(T object) {
      getConversation().saveOrUpdate(object);
   }

   @Override
   public void delete(T object) {
      getConversation().delete(object);
   }

   @Override
   public void deleteById(ID id) {
      // An id with no row does nothing instead of failing.
      T object = get(id);
      if (object != null) {
         delete(object);
      }
   }

   @Override
   public int deleteAll() {
      Conversation conversation = getConversation();
      conversation.beginTransaction();
      try {
         // Loads every row and deletes them one by one inside the single level, returning the
         // count; an empty table returns 0.
         List<T> all = findAll();
         for (T object : all) {
            conversation.delete(object);
         }
         conversation.commitTransaction();
         return all.size();
      } finally {
         conversation.rollBackTransactionIfActive();
      }
   }
}
